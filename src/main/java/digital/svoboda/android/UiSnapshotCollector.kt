/*
 * Collects a Long flow and, on each emission, reloads the subscription UI snapshot and copies it
 * into Compose state holders. The emitted value is ignored and only serves as a trigger.
 */
package digital.svoboda.android

import android.content.Context

import androidx.compose.runtime.MutableState

import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.ImportedVlessNode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class UiSnapshotCollector(
    private val context: Context,
    private val importedNodes: MutableState<List<ImportedVlessNode>>,
    private val adobovsProfile: MutableState<AdobovsProfile?>,
    private val selectedNodeId: MutableState<String?>,
    private val subscriptionSourceUrl: MutableState<String?>,
    private val selectionReady: MutableState<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Moves the snapshot load onto Dispatchers.IO; the state writes below resume on the
        // collecting coroutine's context.
        val snapshot = withContext(Dispatchers.IO) { loadUiSnapshot(context) }

        importedNodes.value = snapshot.nodes
        adobovsProfile.value = snapshot.profile
        selectedNodeId.value = snapshot.selectedId
        subscriptionSourceUrl.value = snapshot.source
        // Set last, so it turns true only after the other four fields hold the fresh snapshot;
        // later emissions leave it true.
        selectionReady.value = true
    }
}
