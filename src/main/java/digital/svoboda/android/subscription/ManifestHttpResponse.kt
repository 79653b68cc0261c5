package digital.svoboda.android.subscription

/**
 * Status code, raw body and selected headers of an HTTP response.
 */
public data class ManifestHttpResponse(
    val status: Int,
    val body: ByteArray,
    val contentRange: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val contentEncoding: String? = null,
)
