/*
 * Lists the VPN connection lifecycle states, each with the title text shown for it.
 */
package digital.svoboda.android.vpn

enum class VpnState(val title: String) {
    Disconnected("Disconnected"),
    Disconnecting("Disconnecting"),
    Connecting("Connecting"),
    Connected("Connected"),
    Interrupted("Connection interrupted"),
    Failed("Failed"),
}
