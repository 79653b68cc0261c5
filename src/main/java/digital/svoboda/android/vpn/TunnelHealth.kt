/*
 * Holds one probe of the tunnel's route, DNS and HTTPS checks with optional byte counters, and
 * derives health, progress, offline and diagnostic-stage verdicts from them.
 */
package digital.svoboda.android.vpn

import digital.svoboda.android.diagnostics.WireFailure
import digital.svoboda.android.diagnostics.WireStage

data class TunnelHealth(
    val ipRouteAvailable: Boolean,
    val dnsAvailable: Boolean,
    val httpsAvailable: Boolean,
    val sampledOwnedNetwork: Boolean = true,
    val internetUnderlayAbsent: Boolean = false,
    val controlBytes: Int? = null,
    val firstControlByteElapsedMs: Long? = null,
    val diagnosticFailure: WireFailure? = null,
    val finishTransferSample: ((Boolean) -> TunnelHealth)? = null,
    val readinessBytes: Int = 0,
    val firstVerifiedPayloadByteElapsedMs: Long? = null,
) {
    /**
     * Readiness bytes win first; otherwise a non-null controlBytes decides, so controlBytes = 0
     * with httpsAvailable = true still counts as no HTTPS progress; httpsAvailable is used only
     * when controlBytes is null.
     */
    val confirmedDiagnosticStage: WireStage
        get() = WireStage.fromHttpsCheck(
            sampledOwnedNetwork,
            readinessBytes > 0 || controlBytes?.let { it > 0 } ?: httpsAvailable,
        )

    val isHealthy: Boolean
        get() = ipRouteAvailable && dnsAvailable && httpsAvailable

    val hasTrafficProgress: Boolean
        get() = httpsAvailable || readinessBytes > 0 || (controlBytes ?: 0) > 0

    val hasProgress: Boolean
        get() = ipRouteAvailable || dnsAvailable || hasTrafficProgress

    /**
     * Offline needs an absent underlay and no passed check or counted byte at all.
     */
    val isOffline: Boolean
        get() = internetUnderlayAbsent && !hasProgress

    val canMeasureRouteFailure: Boolean
        get() = sampledOwnedNetwork && !isOffline

    /**
     * Names failed checks in fixed order, for example "DNS, HTTPS"; it is empty when all pass.
     */
    val missingChecks: String
        get() = buildList {
            if (!ipRouteAvailable) add("IP route")
            if (!dnsAvailable) add("DNS")
            if (!httpsAvailable) add("HTTPS")
        }.joinToString()

    companion object {
        // Not marked as sampled, so canMeasureRouteFailure is false for this value.
        val unavailable = TunnelHealth(
            ipRouteAvailable = false,
            dnsAvailable = false,
            httpsAvailable = false,
            sampledOwnedNetwork = false,
        )
    }
}
