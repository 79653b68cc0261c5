/*
 * Forwards the given context to SubscriptionStore.migrateSelection as a single top-level entry
 * point.
 */
package digital.svoboda.android

import android.content.Context

import digital.svoboda.android.subscription.SubscriptionStore

internal fun migrateSelectionOnStart(context: Context) {
    SubscriptionStore.migrateSelection(context)
}
