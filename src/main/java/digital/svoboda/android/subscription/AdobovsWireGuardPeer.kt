package digital.svoboda.android.subscription

/**
 * One WireGuard peer of an Adobovs endpoint; the parser defaults allowedIps to 0.0.0.0/0.
 */
data class AdobovsWireGuardPeer(
    val address: String,
    val port: Int,
    val publicKey: String,
    val allowedIps: List<String> = listOf("0.0.0.0/0"),
    val persistentKeepaliveInterval: Int? = null,
)
