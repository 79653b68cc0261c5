/*
 * Lists the routing modes, each with a JSON wire value, a display label and a diagnostic tag.
 */
package digital.svoboda.android.subscription

enum class AdobovsMode(
  val wireValue: String,
  val displayName: String,
  val diagnosticName: String,
) {
    RUSSIAN_SITES(
        wireValue = "russianSites",
        displayName = "Russian sites",
        diagnosticName = "russian-sites",
    ),
    BANK_MODE(
        wireValue = "bankMode",
        displayName = "Bank mode",
        diagnosticName = "bank-mode",
    ),
    ;

    companion object {
        /**
         * Any unknown or misspelled wire value maps to RUSSIAN_SITES instead of failing, so a mode
         * never makes profile parsing throw.
         */
        fun fromWire(value: String): AdobovsMode = entries.firstOrNull { it.wireValue == value } ?: RUSSIAN_SITES
    }
}
