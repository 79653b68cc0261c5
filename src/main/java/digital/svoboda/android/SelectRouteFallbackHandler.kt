/*
 * Wraps the selectRoute flow in a function object that takes a node, so it can be passed wherever
 * an (ImportedVlessNode) -> Unit is expected. The context, scope and all state holders are
 * captured once at construction. Each call hands them unchanged, with the chosen node, to
 * selectRoute. isImporting is the only read-only State among them.
 */
package digital.svoboda.android

import android.content.Context
import androidx.compose.runtime.State
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.vpn.VpnStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Route selection handler that reuses the same select-route flow. */
internal class SelectRouteFallbackHandler(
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
     * The handler keeps nothing of its own between calls, so each call starts a fresh selectRoute
     * pass.
     */
    override fun invoke(node: ImportedVlessNode) {
        // The names change here: selectionReady goes in as ready, isImporting as routeBusy, and
        // importedNodes as nodes.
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
