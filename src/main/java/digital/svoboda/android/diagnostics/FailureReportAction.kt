/*
 * Result of each pilot step; None means the attempt was absent, stale or in another phase.
 */
package digital.svoboda.android.diagnostics

enum class FailureReportAction {
    None, AskForThisFailure, RetryPending, Delivered, Dropped
}
