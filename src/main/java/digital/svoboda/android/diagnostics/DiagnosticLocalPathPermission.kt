/*
 * Returns Evidence about local path permission for an endpoint on a selected Android Network.
 */
package digital.svoboda.android.diagnostics

import android.net.Network

fun interface DiagnosticLocalPathPermission {
    fun permission(selected: Network, endpoint: AdmittedDiagnosticEndpoint): Evidence
}
