/*
 * Pairs a VPN state with a message and an update time that defaults to zero.
 */
package digital.svoboda.android.vpn

data class VpnStatus(
    val state: VpnState,
    val message: String,
    val updatedAtMillis: Long = 0,
)
