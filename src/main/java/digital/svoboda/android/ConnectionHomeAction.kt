/*
 * Chooses the single action the home screen offers, from the VPN state, whether a profile exists,
 * and whether a restart is pending.
 */
package digital.svoboda.android

import digital.svoboda.android.vpn.VpnState

enum class ConnectionHomeAction {
    Connect,
    Retry,
    Stop,
    None
}

fun connectionHomeAction(
    state: VpnState,
    hasProfile: Boolean,
    restarting: Boolean
): ConnectionHomeAction {
    // While a restart is pending, the only offered action is stopping, unless already disconnecting.
    if (restarting && state != VpnState.Disconnecting) {
        return ConnectionHomeAction.Stop
    }
    return when (state) {
        // Connect and Retry both need a profile. Without one, Disconnected and Failed offer None.
        VpnState.Disconnected -> if (hasProfile) ConnectionHomeAction.Connect else ConnectionHomeAction.None
        // Example: Interrupted with no restart pending still yields Stop, the same as Connected.
        VpnState.Connecting, VpnState.Connected, VpnState.Interrupted -> ConnectionHomeAction.Stop
        VpnState.Disconnecting -> ConnectionHomeAction.None
        VpnState.Failed -> if (hasProfile) ConnectionHomeAction.Retry else ConnectionHomeAction.None
    }
}
