/*
 * Turns a profile URL and its list of signed origins into the fixed primary/reserve pair and a
 * token, or null when any check fails. The profile must be an HTTPS URL on the primary host with
 * the canonical subscription path. Each listed origin must be a bare HTTPS origin of one of the
 * two known hosts, and the reserve must be among them. PairOfOrigins.path then builds each
 * format's manifest path.
 */
package digital.svoboda.android.subscription

import java.net.URI

object FirstPartySignedOriginPlan {
    private const val PRIMARY = "https://primary.example"

    private const val RESERVE = "https://203.0.113.7"

    val metadataHosts: Set<String> = setOf(
        PRIMARY.substringAfter("://"),
        "www.primary.example",
        RESERVE.substringAfter("://"),
    )

    /**
     * Token is 16 to 256 letters, digits, underscores or hyphens; "/sub/f/abcdefghijklmnop.txt"
     * yields "abcdefghijklmnop".
     */
    private val canonicalPath =
        Regex("/sub/f/([A-Za-z0-9_-]{16,256})\\.txt")

    fun forProfile(
        input: String,
        signedOrigins: List<String>,
    ): PairOfOrigins? {
        val url = runCatching { URI(input) }.getOrNull() ?: return null
        // Port -1 means none was written; the only fragment allowed is the signed marker.
        if (
            !url.scheme.equals("https", true) ||
            !url.host.equals("primary.example", true) ||
            url.port !in setOf(-1, 443) ||
            url.rawUserInfo != null ||
            url.rawQuery != null ||
            url.rawFragment !in setOf(null, "svoboda_signed=1")
        ) {
            return null
        }
        val match = canonicalPath.matchEntire(url.rawPath.orEmpty()) ?: return null

        // Every signed origin must be one of the two known origins; anything else rejects the profile.
        val authorized = signedOrigins.map { origin ->
            val parsed = runCatching { URI(origin) }.getOrNull() ?: return null
            // An origin's path may only be empty or "/", and a parse failure or failed check
            // returns null from forProfile itself.
            if (
                !parsed.scheme.equals("https", true) ||
                parsed.rawUserInfo != null ||
                parsed.port !in setOf(-1, 443) ||
                parsed.rawPath !in setOf("", "/") ||
                parsed.rawQuery != null ||
                parsed.rawFragment != null
            ) {
                return null
            }
            when {
                parsed.host.equals("primary.example", true) -> PRIMARY
                parsed.host == "203.0.113.7" -> RESERVE
                else -> return null
            }
        }
        // Only the reserve must be listed; the primary need not appear, yet the pair always uses
        // both constants.
        if (RESERVE !in authorized) return null

        return PairOfOrigins(
            source = PRIMARY,
            reserve = RESERVE,
            token = match.groupValues[1],
        )
    }

    data class PairOfOrigins(
        val source: String,
        val reserve: String,
        val token: String,
    ) {
        /**
         * For token "abc", V2 gives "/sub/m/abc.v2.json" and any other format "/sub/m/abc.json".
         */
        fun path(format: ManifestFormat): String =
            "/sub/m/$token${if (format == ManifestFormat.V2) ".v2.json" else ".json"}"
    }
}
