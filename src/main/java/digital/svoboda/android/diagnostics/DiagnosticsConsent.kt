/*
 * Lists four diagnostics consent states; declaration order fixes each constant's ordinal.
 */
package digital.svoboda.android.diagnostics

enum class DiagnosticsConsent {
    FirstUseUnanswered,

    AskPerFailure,

    AllowFutureReports,

    OptedOut,
}
