package digital.svoboda.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.getFailoverNodeCode

@Composable
private fun RouteList(
    language: AppLanguage,
    title: String,
    emptyText: String,
    nodes: List<ImportedVlessNode>,
    lockedRoutes: List<LockedRoute> = emptyList(),
    currentNodeId: String?,
    selectionEnabled: Boolean = true,
    onSelect: (ImportedVlessNode) -> Unit,
) {
    SectionCard(title) {
        // The empty text shows only when both lists are empty; locked routes alone still fill the
        // card.
        if (nodes.isEmpty() && lockedRoutes.isEmpty()) {
            Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Nodes are grouped by failover code, then route code, keeping first-seen order.
            val routeGroups = nodes.groupBy { node -> node.getFailoverNodeCode() ?: node.routeCode ?: "OTHER" }
            routeGroups.forEach { (code, groupNodes) ->
                val groupTitle = routeGroupTitle(code, groupNodes, remember(language) { language::text })
                Text(groupTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                groupNodes.forEach { node ->
                    val selected = node.id == currentNodeId
                    // The click lambda is remembered per callback and node so it stays stable
                    // across recompositions.
                    Button(
                        onClick = remember(onSelect, node) { { onSelect(node) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectionEnabled,
                    ) {
                        Text((if (selected) language.text("Selected · ", "Выбран · ") else "") + node.transportLabel)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Locked routes always render after every node group as disabled buttons with a no-op
            // click, so they can't be selected.
            lockedRoutes.forEach { route ->
                Button(onClick = remember { {} }, modifier = Modifier.fillMaxWidth(), enabled = false) {
                    Text(route.title)
                }
                Text(route.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
