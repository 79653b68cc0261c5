/*
 * Adapts selectRoute into a callable that takes one node, for places that expect an
 * (ImportedVlessNode) -> Unit. The constructor holds the context, coroutine scope and shared state
 * holders. Every invocation forwards all of them, plus the node, without reading or changing them
 * itself.
 */
package digital.svoboda.android

import android.content.Context
import androidx.compose.runtime.State
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.vpn.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Forwards [node] to the select-route flow. */
internal class SelectRouteHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectionReady: androidx.compose.runtime.MutableState<Boolean>,
    private val isImporting: State<Boolean>,
    private val selectingRoute: androidx.compose.runtime.MutableState<Boolean>,
    private val restartTask: androidx.compose.runtime.MutableState<Job?>,
    private val importedNodes: androidx.compose.runtime.MutableState<List<ImportedVlessNode>>,
    private val selectedNodeId: androidx.compose.runtime.MutableState<String?>,
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val statusText: androidx.compose.runtime.MutableState<String>,
) : (ImportedVlessNode) -> Unit {
    /**
     * No local state is kept, so repeated taps each trigger a separate selectRoute call.
     */
    override fun invoke(node: ImportedVlessNode) {
        // Several arguments are renamed here: selectionReady becomes ready, isImporting becomes
        // routeBusy, and importedNodes becomes nodes.
        selectRoute(
            context = context,
            scope = scope,
            ready = selectionReady,
            routeBusy = isImporting,
            selectingRoute = selectingRoute,
            restartTask = restartTask,
            nodes = importedNodes,
            selectedNodeId = selectedNodeId,
            vpnStatus = vpnStatus,
            statusText = statusText,
            node = node,
        )
    }
}
