/*
 * Bundles id, label, MTU, addresses, private key and peers; the last three have no defaults.
 */
package digital.svoboda.android.subscription

data class AdobovsWireGuardEndpoint(
    val id: String = "ru-wg-fast",
    val label: String = "Russia Fast",
    val mtu: Int = 1420,
    val address: List<String>,
    val privateKey: String,
    val peers: List<AdobovsWireGuardPeer>,
)
