/*
 * Wraps stopConnection as a no-argument callable that holds its context and shared state holders.
 */
package digital.svoboda.android

import android.content.Context
import digital.svoboda.android.vpn.VpnStatus
import kotlinx.coroutines.Job

/** Stops the active VPN connection. */
internal class StopConnectionRetryAction(
    private val context: Context,
    private val restartTask: androidx.compose.runtime.MutableState<Job?>,
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val statusText: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * The action keeps no state of its own, so every call stops the connection the same way.
     */
    override fun invoke() {
        // restartTask maps to vpnJob and statusText maps to statusMessage.
        stopConnection(
            context = context,
            vpnJob = restartTask,
            vpnStatus = vpnStatus,
            statusMessage = statusText,
        )
    }
}
