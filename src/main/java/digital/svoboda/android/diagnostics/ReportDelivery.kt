package digital.svoboda.android.diagnostics

// Only a definite non-acceptance is retryable; when acceptance is unknown,
// the backend may already have stored the report.
enum class ReportDelivery {
    Delivered,
    DefinitelyNotAcceptedRetryable,
    /**
     * Final; unlike the retryable value, this is not sent again.
     */
    Rejected,
    AcceptanceUnknown,
}
