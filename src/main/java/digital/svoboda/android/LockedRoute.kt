/*
 * Describes a route shown as unavailable, with a default paid-version subtitle.
 */
package digital.svoboda.android

internal data class LockedRoute(
    val routeCode: String,
    val title: String,
    val subtitle: String = "Available in paid version"
)
