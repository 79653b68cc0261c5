package digital.svoboda.android

import android.content.Context
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.SubscriptionStore

/** Persists [node] as the selected subscription node. */
internal suspend fun selectAcceptedNode(
    context: Context,
    node: ImportedVlessNode,
): SubscriptionStore.SelectionWrite = SubscriptionStore.selectNode(context, node.id)
