/*
 * Carries the always-on and lockdown flags, plus whether they were checked.
 */
package digital.svoboda.android.vpn

data class VpnSafetyPosture(
    val checked: Boolean,
    val alwaysOn: Boolean,
    val lockdownEnabled: Boolean,
)
