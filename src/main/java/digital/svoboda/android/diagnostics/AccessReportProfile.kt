/*
 * Builds a diagnostics access profile from an imported subscription and uses it to authorize
 * report uploads. from validates the subscription source, manifest format, floor revision and a
 * node count of 1 to 128. It then derives one route code per node, rejecting the whole profile
 * with null on any failed check or duplicate. The catalog resolves route codes only at the floor's
 * own revision. attachHeaders sets headers only for the fixed report URL, and only when the
 * report's route is still admitted by this profile or by a related profile with the same access
 * digest and a higher revision.
 */
package digital.svoboda.android.diagnostics

import digital.svoboda.android.subscription.CanonicalSubscriptionLink
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.subscription.ManifestFormat
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
 */
internal fun diagnosticDigest(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.encodeToByteArray())
    .joinToString("") { "%02x".format(it) }

class AccessReportProfile private constructor(
    private val accessDigest: String,
    val floor: ManifestContentFloor,
    private val profileDigest: String?,
    val routeCodesByLocalDigest: Map<String, String>,
    routes: Map<String, WireTransport>,
) {
    /**
     * A profile at revision 7 returns null for any lookup made with revision 6, even for a known
     * code.
     */
    val catalog: VerifierAdmittedDiagnosticCatalog =
        VerifierAdmittedDiagnosticCatalog { revision, code ->
            if (revision == floor.revision.toLong()) routes[code] else null
        }

    fun matchesAccess(digest: String?): Boolean = accessDigest == digest
    /**
     * Requires the same access digest, the same floor and the same profile digest.
     */
    fun matchesProfile(other: AccessReportProfile): Boolean =
        matchesAccess(other.accessDigest) && floor == other.floor && profileDigest == other.profileDigest

    /**
     * The related profile must share the access digest and have a strictly higher revision.
     */
    fun admitsRelated(other: AccessReportProfile): Boolean =
        matchesAccess(other.accessDigest) && other.floor.revision > floor.revision

    fun attachHeaders(connection: HttpsURLConnection, report: CapturedDiagnosticReport): Boolean {
        // The URL must match the constant exactly in external form.
        if (connection.url.toExternalForm() != URL) return false
        val related = report.journey?.relatedProfile
        if (related != null && !admitsRelated(related)) return false
        // The profile whose catalog admits the route comes first. When this one admits it, a
        // related profile, if any, follows.
        val profiles = when {
            report.route.stillAdmitted(catalog) -> listOfNotNull(this, related)
            related != null && report.route.stillAdmitted(related.catalog) -> listOf(related, this)
            else -> return false
        }
        connection.setRequestProperty("Authorization", "Bearer $accessDigest")
        connection.setRequestProperty(
            "X-Svoboda-Profile",
            profiles.joinToString(",") { "${it.floor.revision}.${it.profileDigest}" },
        )
        connection.setRequestProperty("X-Svoboda-Report-Origin", "1")
        return true
    }

    companion object {
        const val PATH = "/api/diagnostics/v1/access-report"
        const val URL = "https://diagnostics.example$PATH"
        private const val ACCESS_DOMAIN = "svoboda-diagnostics-access-v1:"
        private val nodeCode = Regex("[A-Z0-9]{2,12}")

        internal fun from(
            source: String?,
            format: ManifestFormat?,
            floor: ManifestContentFloor?,
            nodes: List<ImportedVlessNode>,
        ): AccessReportProfile? {
            val accessDigest = accessDigest(source) ?: return null
            if (floor == null || floor.revision <= 0 || nodes.size !in 1..128) return null
            val profileDigest = when (format ?: return null) {
                // V1 uses the legacy digest; V2 requires the compact digest, or the profile is
                // rejected.
                ManifestFormat.V1 -> floor.legacySHA256
                ManifestFormat.V2 -> floor.compactV2SHA256 ?: return null
            }
            val localDigests = LinkedHashMap<String, String>()
            val routes = LinkedHashMap<String, WireTransport>()
            for (node in nodes) {
                val base = node.nodeCode?.takeIf(nodeCode::matches) ?: return null
                val transport = node.diagnosticTransport()
                // A node code "AB12" becomes "ab12-" followed by the transport slot.
                val code = "${base.lowercase(Locale.ROOT)}-${transport.slot}"
                // A repeated route code or a repeated node-id digest rejects the whole profile.
                if (routes.put(code, transport) != null) return null
                if (localDigests.put(diagnosticDigest(node.id), code) != null) return null
            }
            return AccessReportProfile(
                accessDigest, floor, profileDigest,
                localDigests.toMap(), routes.toMap(),
            )
        }

        /**
         * Digest of the canonical subscription token, or null when the source
         * is missing or does not parse as a subscription link.
         */
        fun accessDigest(source: String?): String? {
            // The "#svoboda_signed=1" suffix is removed before parsing. The token is hashed behind
            // the domain prefix, so the result differs from a plain digest of the token.
            return CanonicalSubscriptionLink.parse(source?.removeSuffix("#svoboda_signed=1") ?: return null)
                ?.let { diagnosticDigest(ACCESS_DOMAIN + CanonicalSubscriptionLink.token(it)) }
        }
    }
}
