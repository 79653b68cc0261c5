/*
 * Declares an empty public class with no members or behavior.
 */
package digital.svoboda.android.diagnostics

class DirectDiagnosticHttpsTransportCallExternalSyntheticBackportWithForwarding0
