package digital.svoboda.android.subscription

import java.net.URI
import java.security.MessageDigest

/**
 * Derives a stable identity from Svoboda's first-party subscription URL shapes by hashing
 * the credential in the path instead of returning it.
 */
object SubscriptionIdentity {
    /**
     * The NUL-terminated prefix keeps these hashes apart from any other SHA-256 use of the same
     * credential.
     */
    private const val DOMAIN = "svoboda-subscription-floor-v1\u0000"
    private val pathPattern =
        Regex("^/sub/(?:f/([A-Za-z0-9_-]{16,256})\\.txt|m/([A-Za-z0-9_-]{16,256})(?:\\.v2)?\\.json)$")

    fun fromUrl(raw: String?): String? {
        val uri = runCatching { URI(raw?.trim().orEmpty()) }.getOrNull() ?: return null
        // Scheme and host are not checked, so the same credential on any host yields the same
        // identity.
        val match = pathPattern.matchEntire(uri.path.orEmpty()) ?: return null
        val credential = match.groupValues[1].ifEmpty { match.groupValues[2] }.takeIf(String::isNotEmpty)
            ?: return null
        val stablePath = "${DOMAIN}$credential"
        val digest = MessageDigest.getInstance("SHA-256").digest(stablePath.toByteArray(Charsets.UTF_8))
        // The result is 64 lowercase hex characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
