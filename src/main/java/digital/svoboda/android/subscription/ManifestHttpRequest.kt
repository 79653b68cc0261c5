package digital.svoboda.android.subscription

/**
 * The range fields, ifRange and ifMatchEtag are optional, and each defaults to null.
 */
data class ManifestHttpRequest(
    val url: String,
    val rangeStart: Long? = null,
    val rangeEnd: Long? = null,
    val ifRange: String? = null,
    val ifMatchEtag: String? = null,
)
