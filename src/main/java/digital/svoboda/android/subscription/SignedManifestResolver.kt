package digital.svoboda.android.subscription

object SignedManifestResolver {
    /// The highest revision wins. At an equal revision, the v1 and v2
    /// manifests must agree on their payload or legacy SHA-256, and v2 is kept.
    fun resolve(candidates: List<VerifiedTransportManifest>): VerifiedTransportManifest {
        // An empty list is an error rather than a null result.
        if (candidates.isEmpty()) {
            throw SubscriptionImportException("No valid signed transport manifest candidate was found.")
        }
        val selectedRevision = candidates.maxOf(VerifiedTransportManifest::revision)
        val selected = candidates.filter { it.revision == selectedRevision }
        val byFormat = selected.groupBy(VerifiedTransportManifest::format)
        // Duplicates of one format at the top revision must share one content floor, so taking the
        // first of each is enough.
        if (
            !byFormat.values.all { manifests ->
                manifests.map(VerifiedTransportManifest::contentFloor).distinct().size == 1
            }
        ) {
            throw SubscriptionImportException("Equal-revision v1 and v2 manifests disagree.")
        }
        val v1 = byFormat[ManifestFormat.V1]?.firstOrNull()
        val v2 = byFormat[ManifestFormat.V2]?.firstOrNull()

        return if (v1 == null) {
            v2!!
        } else if (v2 == null) {
            v1
        } else {
            val formatsAgree = v1.payload == v2.payload ||
                (v2.legacySHA256.isNotEmpty() && v1.legacySHA256 == v2.legacySHA256)
            if (!formatsAgree) {
                throw SubscriptionImportException("Equal-revision v1 and v2 manifests disagree.")
            }
            // When both formats agree, the v2 manifest is preferred.
            v2
        }
    }
}
