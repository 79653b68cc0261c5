/*
 * Holds two checks used when a signed transport manifest is accepted. advanceManifestContentFloor
 * keeps the saved content floor from moving backwards. A newer revision replaces the floor, an
 * equal revision merges with it, and an older revision is rejected.
 * subscriptionOriginsFromManifest validates the optional origin list and returns it as lowercase
 * bare https origins with duplicates removed.
 */
package digital.svoboda.android.subscription

import java.net.URI
import java.util.Locale
import org.json.JSONObject

fun advanceManifestContentFloor(
    previousRevision: Int?,
    previousContentFloor: ManifestContentFloor?,
    acceptedContentFloor: ManifestContentFloor
): ManifestContentFloor {
    require(previousContentFloor == null || previousRevision == previousContentFloor.revision) {
        "Saved manifest content floor does not match its revision."
    }
    // With no saved revision, or with a saved revision of 4 and an accepted revision of 5, the
    // accepted floor is taken as it is.
    if (previousRevision == null || acceptedContentFloor.revision > previousRevision) {
        return acceptedContentFloor
    }
    require(acceptedContentFloor.revision == previousRevision) {
        "The signed route list is older than the saved revision."
    }

    // At an equal revision, the result comes from mergedWith; if no floor was saved, the accepted
    // floor is used.
    return previousContentFloor?.mergedWith(acceptedContentFloor) ?: acceptedContentFloor
}

/** Reads the optional subscription origins as normalized https origins. */
fun subscriptionOriginsFromManifest(manifest: JSONObject): List<String>? {
    // A missing key yields null, while an explicit null value is rejected.
    if (!manifest.has("subscription_origins")) return null
    if (manifest.isNull("subscription_origins")) {
        throw SubscriptionImportException("The transport manifest contains invalid subscription origins.")
    }
    val origins = manifest.getJSONArray("subscription_origins")
    // The limit of 8 counts entries before duplicates are removed.
    if (origins.length() > 8) {
        throw SubscriptionImportException("The transport manifest contains too many subscription origins.")
    }
    val unique = mutableSetOf<String>()
    for (index in 0 until origins.length()) {
        val rawOrigin = origins.optString(index, "").trim()
        val uri = runCatching { URI(rawOrigin) }.getOrNull()
        val valid = uri != null &&
            uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.port in setOf(-1, 443) &&
            uri.rawPath in setOf(null, "", "/") &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            Regex("^[A-Za-z0-9.-]+$").matches(uri.host)
        if (uri == null || !valid) {
            throw SubscriptionImportException("The transport manifest contains an invalid subscription origin.")
        }
        unique += "https://${uri.host.lowercase(Locale.ROOT)}"
    }
    return unique.toList()
}
