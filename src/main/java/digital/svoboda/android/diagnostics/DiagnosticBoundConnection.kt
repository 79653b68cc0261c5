/*
 * Opens a URLConnection to an admitted endpoint over a selected N, and may throw IOException.
 */
package digital.svoboda.android.diagnostics

import java.io.IOException
import java.net.URLConnection

fun interface DiagnosticBoundConnection<N> {
    @Throws(IOException::class)
    fun open(selected: N, endpoint: AdmittedDiagnosticEndpoint): URLConnection
}
