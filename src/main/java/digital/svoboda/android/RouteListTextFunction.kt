/*
 * Adapts AppLanguage.text to a two-string function type, with the language fixed as receiver.
 */
package digital.svoboda.android

private class RouteListTextFunction(
    private val receiver: AppLanguage
) : (String, String) -> String {
    override fun invoke(first: String, second: String): String =
        receiver.text(first, second)
}
