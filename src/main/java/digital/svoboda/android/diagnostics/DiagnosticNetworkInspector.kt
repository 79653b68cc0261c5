/*
 * Inspects a selected N against an admitted endpoint and returns DirectPathEvidence.
 */
package digital.svoboda.android.diagnostics

fun interface DiagnosticNetworkInspector<N> {
    fun inspect(selected: N, endpoint: AdmittedDiagnosticEndpoint): DirectPathEvidence
}
