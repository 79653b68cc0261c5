/*
 * Packages stopConnection as a no-argument function object that keeps the context and the three
 * state holders it needs.
 */
package digital.svoboda.android

import android.content.Context
import digital.svoboda.android.vpn.VpnStatus
import kotlinx.coroutines.Job

/** Stops the active VPN connection. */
internal class StopConnectionAction(
    private val context: Context,
    private val restartTask: androidx.compose.runtime.MutableState<Job?>,
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val statusText: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Each call repeats stopConnection with the same captured holders.
     */
    override fun invoke() {
        // restartTask is passed as vpnJob and statusText as statusMessage.
        stopConnection(
            context = context,
            vpnJob = restartTask,
            vpnStatus = vpnStatus,
            statusMessage = statusText,
        )
    }
}
