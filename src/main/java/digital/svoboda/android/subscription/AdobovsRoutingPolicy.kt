/*
 * Holds three read-only lists of domain names as one value and offers a single hard-coded default;
 * data-class equality and copy cover all three lists.
 */
package digital.svoboda.android.subscription

data class AdobovsRoutingPolicy(
    val russianDomains: List<String>,
    val russianDomainSuffixes: List<String>,
    val directDomains: List<String>,
) {
    companion object {
        /**
         * Builds a new instance on each call from fixed lists; suffix entries are bare labels with
         * no leading dot, and several directDomains entries also end in a listed suffix, so
         * whatever reads the policy must decide which list takes precedence.
         */
        fun defaultPolicy(): AdobovsRoutingPolicy {
            return AdobovsRoutingPolicy(
                russianDomains = listOf(
                    "esia.gosuslugi.ru",
                    "fssp.gov.ru",
                    "mail.ru",
                    "vk.com",
                    "www.gosuslugi.ru",
                    "ya.ru",
                    "yandex.ru",
                ),
                russianDomainSuffixes = listOf("ru", "su", "xn--p1ai", "рф"),
                directDomains = listOf(
                    "avito.ru",
                    "online.sberbank.ru",
                    "ozon.ru",
                    "sber.ru",
                    "sberbank.com",
                    "wildberries.ru",
                    "www.avito.ru",
                    "www.ozon.ru",
                    "www.sberbank.com",
                    "www.wildberries.ru",
                ),
            )
        }
    }
}
