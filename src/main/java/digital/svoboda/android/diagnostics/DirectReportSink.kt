/*
 * Delivers one report over an admitted path; stillAllowed tells whether sending is still wanted.
 */
package digital.svoboda.android.diagnostics

fun interface DirectReportSink {
    fun send(
        report: CapturedDiagnosticReport,
        admittedPath: DirectPathEvidence,
        stillAllowed: () -> Boolean,
    ): ReportDelivery
}
