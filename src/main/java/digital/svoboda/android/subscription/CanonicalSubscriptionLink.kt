/*
 * Validates subscription links and rebuilds them in one canonical form: https, the fixed host, no
 * port or port 443, a /sub/f/token.txt path and no query or fragment. The result is ORIGIN plus
 * the raw path, so equivalent links compare as equal strings.
 */
package digital.svoboda.android.subscription

import java.net.URI
import java.util.Locale

internal object CanonicalSubscriptionLink {
    private const val ORIGIN = "https://subscriptions.example"
    /**
     * The token is 16 to 256 letters, digits, underscores or hyphens.
     */
    private val path = Regex("/sub/f/([A-Za-z0-9_-]{16,256})\\.txt")

    fun parse(raw: String): String? {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) || !uri.host.equals("subscriptions.example", ignoreCase = true)) return null
        // The authority check also rejects userinfo and other ports, which the host check alone
        // lets through.
        val authority = uri.rawAuthority?.lowercase(Locale.ROOT)
        if (authority !in setOf("subscriptions.example", "subscriptions.example:443")) return null
        if (uri.rawQuery != null || uri.rawFragment != null || !path.matches(uri.rawPath.orEmpty())) return null
        return ORIGIN + uri.rawPath
    }

    fun token(source: String) =
        requireNotNull(path.matchEntire(URI(source).rawPath)).groupValues[1]

    fun needsReplacementConfirmation(
        savedProfileExists: Boolean,
        savedSource: String?,
        incoming: String,
    ) =
        savedProfileExists && parse(savedSource?.trim()?.removeSuffix("#svoboda_signed=1").orEmpty()) != incoming
}
