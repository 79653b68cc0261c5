package digital.svoboda.android.diagnostics

import java.util.UUID

/**
 * One completed connection journey attached to a diagnostic report, bundling its
 * [attempts] and the optional [probes].
 */
data class CapturedConnectionJourney(
    val connectionId: UUID,
    val kind: WireJourneyKind,
    /** The final outcome. */
    val outcome: WireResult,
    val durationMs: Long,
    val firstTrafficMs: Long?,
    val attempts: List<CapturedJourneyAttempt>,
    /** Probe outcomes. */
    val probes: List<CapturedJourneyAttempt> = emptyList(),
    val relatedProfile: AccessReportProfile? = null,
) {
    /** True when probe outcomes or a related access profile are present. */
    val usesV3: Boolean get() = probes.isNotEmpty() || relatedProfile != null

    companion object {
        /**
         * Neither limit is enforced in this class.
         */
        const val MAX_ATTEMPTS = 128
        /**
         * 3,600,000 ms is one hour.
         */
        const val MAX_MILLIS = 3_600_000L

        /** Cap on a report's control payload size, in bytes. */
        const val MAX_CONTROL_BYTES = 64 * 1024
    }
}
