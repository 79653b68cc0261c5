/*
 * Holds one timed connection attempt or probe: its route, outcome, stage, optional failure and
 * control byte count.
 */
package digital.svoboda.android.diagnostics

data class CapturedJourneyAttempt(
    val route: CapturedDiagnosticRoute,
    val result: WireResult,
    val stage: WireStage,
    val failure: WireFailure?,
    val controlBytes: Int?,
    val startedMs: Long,
    val finishedMs: Long,
)
