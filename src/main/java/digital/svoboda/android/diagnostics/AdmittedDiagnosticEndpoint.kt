/*
 * Holds a diagnostics URI together with the wire format to send to it. accessReport builds the
 * fixed access-report endpoint with V1WithPlatform directly, without admit's checks. admit accepts
 * a requested URI only if it exactly equals the approved one, uses https with a plain lowercase
 * host, and has no port, user info, query or fragment. Its raw path must also equal the fixed
 * report path.
 */
package digital.svoboda.android.diagnostics

import java.net.URI

class AdmittedDiagnosticEndpoint private constructor(
    val uri: URI,
    val wireFormat: DiagnosticWireFormat = DiagnosticWireFormat.LegacyV1,
) {
    companion object {
        fun accessReport(): AdmittedDiagnosticEndpoint = AdmittedDiagnosticEndpoint(
            URI(AccessReportProfile.URL),
            DiagnosticWireFormat.V1WithPlatform,
        )

        fun admit(
            requested: URI,
            approvedExact: URI,
            fixedReportPath: String,
            approvedWireFormat: DiagnosticWireFormat = DiagnosticWireFormat.LegacyV1,
        ): AdmittedDiagnosticEndpoint? {
            val host = requested.host ?: return null
            val labels = host.split('.')
            // Compared by ASCII string form, so differing percent-encodings do not match.
            val exactApprovedEndpoint = requested.toASCIIString() == approvedExact.toASCIIString()
            if (!exactApprovedEndpoint ||
                requested.scheme != "https" ||
                requested.rawAuthority != host ||
                requested.port != -1 ||
                requested.rawUserInfo != null ||
                requested.rawQuery != null ||
                requested.rawFragment != null ||
                host.length > 253 || labels.size < 2 ||
                labels.any { !hostLabel.matches(it) } ||
                labels.last().none { it in 'a'..'z' }
            ) return null
            // The fixed path itself must be 2 to 128 characters of lowercase segments.
            if (requested.rawPath != fixedReportPath || fixedReportPath.length !in 2..128 ||
                !pathPattern.matches(fixedReportPath)
            ) return null
            return AdmittedDiagnosticEndpoint(requested, approvedWireFormat)
        }

        /**
         * Debug lab endpoints are never admitted; this always returns null.
         */
        @Suppress("UNUSED_PARAMETER")
        fun admitDebugLab(host: String): AdmittedDiagnosticEndpoint? = null

        /**
         * Each label is 1 to 63 lowercase letters, digits or inner hyphens, for example "api" or
         * "a-1".
         */
        private val hostLabel = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")
        private val pathPattern = Regex("/[a-z0-9_-]+(?:/[a-z0-9_-]+)*")
    }
}
