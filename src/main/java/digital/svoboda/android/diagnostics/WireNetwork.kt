/*
 * Network kinds with tokens; VariantDiagnosticLab's capture never produces Other.
 */
package digital.svoboda.android.diagnostics

enum class WireNetwork(val wire: String) {
    Wifi("wifi"), Cellular("cellular"), Ethernet("ethernet"), Other("other"), Unknown("unknown"),
}
