/*
 * The user's answer for one failure; DoNotSend drops that attempt.
 */
package digital.svoboda.android.diagnostics

enum class FailureChoice {
    SendThisReport, DoNotSend
}
