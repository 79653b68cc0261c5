package digital.svoboda.android

import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.failoverNodeCode

private val routeCountryNames = mapOf(
    "EE" to ("Estonia" to "Эстония"),
    "IN" to ("India" to "Индия"),
    "RO" to ("Romania" to "Румыния"),
    "RU" to ("Russia" to "Россия"),
    "KZ" to ("Kazakhstan" to "Казахстан"),
    "AT" to ("Austria" to "Австрия"),
    "NL" to ("Netherlands" to "Нидерланды"),
)

/** Resolves the localized group title for a route [nodeCode] shared by one or more [routes]. */
fun routeGroupTitle(
    nodeCode: String,
    routes: List<ImportedVlessNode>,
    localizedText: (String, String) -> String,
): String {
    val localizedName = routeCountryNames[nodeCode]
    // Labels equal to the code are dropped and duplicates merged. For example, labels ["EE",
    // "Tallinn", "Tallinn"] under EE leave one label.
    val labels = routes.mapNotNull(ImportedVlessNode::nodeLabel).filterNot { it.equals(nodeCode, ignoreCase = true) }.distinct()
    // A custom label is used only when exactly one remains and it differs from the English name.
    val label = labels.singleOrNull()?.takeIf { !it.equals(localizedName?.first, ignoreCase = true) }
    if (label != null) return label
    // Falls back to the localized name, then the raw code, then "VPN" for OTHER.
    return localizedName?.let { localizedText(it.first, it.second) } ?: nodeCode.takeUnless { it == "OTHER" } ?: "VPN"
}

/** Returns the country code displayed for a route node. */
fun displayRouteCountry(node: ImportedVlessNode): String? {
    val code = node.failoverNodeCode
    // Only AT and NL failover codes override routeCode.
    return if (code == "AT" || code == "NL") {
        code
    } else {
        node.routeCode
    }
}

/** Splits nodes into non-RU and RU sections and flags whether any node is shown as EE or RU. */
fun displayRouteSections(nodes: List<ImportedVlessNode>): DisplayRouteSections {
    val (ruNodes, otherNodes) = nodes.partition { displayRouteCountry(it) == "RU" }
    val hasEstoniaOrRussia = nodes.any { displayRouteCountry(it) == "EE" || displayRouteCountry(it) == "RU" }
    return DisplayRouteSections(
        otherNodes,
        ruNodes,
        hasEstoniaOrRussia,
    )
}
