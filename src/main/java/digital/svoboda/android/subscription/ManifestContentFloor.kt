/*
 * Represents a revision number paired with a required SHA-256 digest and an optional compact one,
 * all checked when constructed. mergedWith joins two floors of one revision, throwing if either
 * digest conflicts, and otherwise keeps any compact digest either side has.
 */
package digital.svoboda.android.subscription

data class ManifestContentFloor(
    val revision: Int,
    val legacySHA256: String,
    val compactV2SHA256: String? = null,
) {
    init {
        require(revision >= 0) { "Manifest content floor revision is invalid." }
        // Digests must be exactly 64 lowercase hex characters, so uppercase input throws.
        require(SHA256_PATTERN.matches(legacySHA256)) {
            "Manifest content floor legacy digest is invalid."
        }
        require(
            compactV2SHA256 == null || SHA256_PATTERN.matches(compactV2SHA256),
        ) { "Manifest content floor compact digest is invalid." }
    }

    fun mergedWith(candidate: ManifestContentFloor): ManifestContentFloor {
        require(candidate.revision == revision) {
            "Manifest content floors have different revisions."
        }
        require(candidate.legacySHA256 == legacySHA256) {
            "Equal-revision signed route content changed."
        }
        compactV2SHA256?.let { existing ->
            val replacement = candidate.compactV2SHA256
            require(replacement == null || existing == replacement) {
                "Equal-revision compact route content changed."
            }
        }
        // This floor's compact digest wins; when it is null the candidate's is adopted, so a merge
        // never drops a known digest.
        return copy(compactV2SHA256 = compactV2SHA256 ?: candidate.compactV2SHA256)
    }

    private companion object {
        val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}
