/*
 * Groups imported nodes into external and Russia lists, alongside a paid flag.
 */
package digital.svoboda.android

import digital.svoboda.android.subscription.ImportedVlessNode

data class DisplayRouteSections(
    val external: List<ImportedVlessNode>,
    val russia: List<ImportedVlessNode>,
    val paid: Boolean
)
