package digital.svoboda.android.diagnostics

// Startup failure report in English and Russian.
class LocalStartupFailure(
    val english: String,
    val russian: String,
)
