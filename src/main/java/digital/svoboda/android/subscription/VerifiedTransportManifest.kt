/*
 * Groups a manifest payload with its revision, format, origins and related fields as one read-only
 * value.
 */
package digital.svoboda.android.subscription

data class VerifiedTransportManifest(
    val payload: String,
    val revision: Int,
    val serviceClass: String,
    val subscriptionOrigins: List<String>?,
    val format: ManifestFormat,
    val legacySHA256: String,
    val contentFloor: ManifestContentFloor,
    val skippedOptional: Boolean,
)
