/*
 * Turns an outbound payload probe into a function that calls its cancel.
 */
package digital.svoboda.android.vpn

import io.nekohasekai.libbox.OutboundPayloadProbe

@Suppress("FunctionName")
internal fun PayloadProbeCancel(probe: OutboundPayloadProbe): () -> Unit = probe::cancel
