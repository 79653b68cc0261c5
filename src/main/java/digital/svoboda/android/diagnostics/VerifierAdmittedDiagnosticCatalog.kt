/*
 * A single-method lookup from a manifest revision and an opaque route code to a wire transport, or
 * null.
 */
package digital.svoboda.android.diagnostics

fun interface VerifierAdmittedDiagnosticCatalog {
    fun transportFor(manifestRevision: Long, opaqueRouteCode: String): WireTransport?
}
