/*
 * Holds a profile's DNS settings; defaultPolicy gives the same values the JSON parser falls back
 * to.
 */
package digital.svoboda.android.subscription

data class AdobovsDnsPolicy(
  val russianServer: String,
  val final: String,
) {
    companion object {
        fun defaultPolicy(): AdobovsDnsPolicy = AdobovsDnsPolicy(russianServer = "8.8.8.8", final = "local")
    }
}
