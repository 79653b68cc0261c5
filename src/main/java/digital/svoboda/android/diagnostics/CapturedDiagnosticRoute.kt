package digital.svoboda.android.diagnostics

/**
 * A pilot route captured from a [VerifierAdmittedDiagnosticCatalog]. It carries
 * opaque codes only, and is re-checked against the catalog before use.
 */
class CapturedDiagnosticRoute private constructor(
    val manifestRevision: Long,
    val opaqueRouteCode: String,
    val transport: WireTransport,
) {
    /**
     * The captured route must STILL be admitted at the captured transport. Any
     * failure returns `false`; an interrupt restores the thread's interrupt flag.
     */
    fun stillAdmitted(catalog: VerifierAdmittedDiagnosticCatalog): Boolean =
        try {
            // A route now admitted under a different transport also fails.
            catalog.transportFor(manifestRevision, opaqueRouteCode) == transport
        } catch (error: InterruptedException) {
            // Catching the exception clears the interrupt flag, so it is set again for callers.
            Thread.currentThread().interrupt()
            false
        } catch (error: Exception) {
            false
        }

    companion object {
        private val codePattern = Regex("[a-z0-9]+(?:[-_][a-z0-9]+)*")

        fun capture(
            catalog: VerifierAdmittedDiagnosticCatalog,
            manifestRevision: Long,
            opaqueRouteCode: String,
            observedTransport: WireTransport,
        ): CapturedDiagnosticRoute? {
            if (manifestRevision <= 0) return null
            // Examples: "eu-west_2" passes, while "-a", "a--b", "A1" and 33-character codes are
            // rejected.
            if (opaqueRouteCode.length !in 1..32 || !codePattern.matches(opaqueRouteCode)) return null
            val route = CapturedDiagnosticRoute(manifestRevision, opaqueRouteCode, observedTransport)
            // Admission is checked at capture and again before each use through stillAdmitted.
            return route.takeIf { it.stillAdmitted(catalog) }
        }
    }
}
