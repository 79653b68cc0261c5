/*
 * First-prompt answer; OptOut also clears attempts, while the others only set consent.
 */
package digital.svoboda.android.diagnostics

enum class FirstUseChoice {
    AskPerFailure, AllowFutureReports, OptOut
}
