/*
 * Wraps refreshSavedSubscription for callers that hold the screen's Compose states, coroutine
 * scope and jobs. It passes all eleven parameters through in the same order and appends a fixed
 * false as the last argument.
 */
package digital.svoboda.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import digital.svoboda.android.vpn.VpnStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun savedSubscriptionRefresh(
    context: Context,
    subscriptionSourceUrl: MutableState<String?>,
    isImporting: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    restartTask: MutableState<Job?>,
    statusText: MutableState<String>,
    automaticRefreshJob: MutableState<Job?>,
    isLocallyImporting: MutableState<Boolean>,
    vpnStatus: MutableState<VpnStatus>,
    scope: CoroutineScope,
    appLanguage: MutableState<AppLanguage>,
) {
    // isImporting is read-only State here, while the other states are MutableState the callee may
    // write to; the trailing false is the only value this wrapper supplies itself.
    refreshSavedSubscription(
        context,
        subscriptionSourceUrl,
        isImporting,
        selectingRoute,
        restartTask,
        statusText,
        automaticRefreshJob,
        isLocallyImporting,
        vpnStatus,
        scope,
        appLanguage,
        false,
    )
}
