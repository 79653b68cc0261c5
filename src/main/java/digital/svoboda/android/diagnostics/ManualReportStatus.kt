/*
 * Lists the states a manually sent report can pass through.
 */
package digital.svoboda.android.diagnostics

enum class ManualReportStatus { Idle, Sending, WaitingForInternet, Delivered, Unconfirmed }
