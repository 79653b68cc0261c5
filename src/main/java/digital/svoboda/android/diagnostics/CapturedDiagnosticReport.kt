package digital.svoboda.android.diagnostics

import java.util.UUID

/** Device-derived reachability conditions for one diagnostic report. */
class CapturedDiagnosticReport(
    val eventId: UUID,
    val attemptEpochSeconds: Long,
    val route: CapturedDiagnosticRoute,
    val result: WireResult,
    val stage: WireStage,
    val controlBytesBucket: WireBytesBucket,
    /** Network facts observed for THIS report's attempt only. */
    val attemptNetwork: WireNetwork,
    val appBuild: Long,
    /** OS major version (API level). */
    val osMajor: Int,
    /** Optional connection-journey attachment. */
    val journey: CapturedConnectionJourney? = null,
)
