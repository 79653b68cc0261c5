/*
 * Pairs each supported language with its code and picks the matching one of two given strings.
 */
package digital.svoboda.android

internal enum class AppLanguage(val code: String) {
    English("en"),
    Russian("ru");

    fun text(english: String, russian: String): String =
        when (this) {
            English -> english
            Russian -> russian
        }
}
