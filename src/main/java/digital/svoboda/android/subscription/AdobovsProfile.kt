package digital.svoboda.android.subscription

data class AdobovsProfile(
  val version: Int = 1,
  val product: String = "adobovs",
  val title: String = "Adobovs",
  val revision: Int = 1,
  val defaultMode: AdobovsMode = AdobovsMode.RUSSIAN_SITES,
  val modes: List<AdobovsMode> = listOf(AdobovsMode.RUSSIAN_SITES, AdobovsMode.BANK_MODE),
  val wireguard: AdobovsWireGuardEndpoint,
  val routing: AdobovsRoutingPolicy = AdobovsRoutingPolicy.defaultPolicy(),
  val dns: AdobovsDnsPolicy = AdobovsDnsPolicy.defaultPolicy(),
) {
    /**
     * The product name is matched case-insensitively, so "ADOBOVS" also counts.
     */
    fun isAdobovs(): Boolean = product.lowercase() == "adobovs"
}
