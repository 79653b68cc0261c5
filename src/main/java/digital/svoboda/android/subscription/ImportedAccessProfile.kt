/*
 * Represents an imported access profile as one of two closed variants, Svoboda route nodes with
 * optional manifest metadata or a wrapped Adobovs profile, so `when` matches can be exhaustive.
 */
package digital.svoboda.android.subscription

sealed interface ImportedAccessProfile {
    /**
     * Only nodes is required; every other field defaults to null when the manifest omits it.
     */
    data class SvobodaRoutes(
        val nodes: List<ImportedVlessNode>,
        val manifestRevision: Int? = null,
        val serviceClass: String? = null,
        val subscriptionOrigins: List<String>? = null,
        /** The manifest's own format claim. */
        val manifestFormat: ManifestFormat? = null,
        /** The manifest's own effective content floor. */
        val manifestContentFloor: ManifestContentFloor? = null,
    ) : ImportedAccessProfile

    data class Adobovs(
        val profile: AdobovsProfile,
    ) : ImportedAccessProfile
}
