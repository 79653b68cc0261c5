/*
 * Pairs a probed route with its outcome for the completion queue.
 */
package digital.svoboda.android.vpn

internal data class RouteProbeResult<Route>(
    val route: Route,
    val outcome: StartupProbeOutcome,
)
