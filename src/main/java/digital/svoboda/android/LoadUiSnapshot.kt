/*
 * Installs VariantDiagnosticLab with the application context, then returns SubscriptionStore's UI
 * snapshot for the given context.
 */
package digital.svoboda.android

import android.content.Context

import digital.svoboda.android.diagnostics.VariantDiagnosticLab
import digital.svoboda.android.subscription.SubscriptionStore

internal fun loadUiSnapshot(context: Context): SubscriptionStore.UiSnapshot {
    VariantDiagnosticLab.install(context.applicationContext)

    return SubscriptionStore.uiSnapshot(context)
}
