package digital.svoboda.android.diagnostics

/** Wire format of an encoded report; LegacyV1 is the default. */
enum class DiagnosticWireFormat {
    LegacyV1,
    /**
     * Adds the platform field and is the only format that may carry a journey.
     */
    V1WithPlatform,
}
