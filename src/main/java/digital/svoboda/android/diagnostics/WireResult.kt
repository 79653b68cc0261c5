/*
 * Outcome values with tokens; only Failure and Unknown count as able to explain a startup failure.
 */
package digital.svoboda.android.diagnostics

enum class WireResult(val wire: String) {
    Success("success"),
    Failure("failure"),
    Cancelled("cancelled"),
    Unknown("unknown"),
    ;

    val canExplainStartupFailure: Boolean
        get() = this == Failure || this == Unknown
}
