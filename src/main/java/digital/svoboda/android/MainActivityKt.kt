package digital.svoboda.android

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import digital.svoboda.android.diagnostics.StartupDiagnosticCapture
import digital.svoboda.android.diagnostics.WireJourneyKind
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionStore.SelectionWrite
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnSafetyPosture
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readEnabled(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRunning(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeadlineMs(state: MutableState<Long?>): Long? =
    state.value

internal fun readLanguage(state: MutableState<AppLanguage>): AppLanguage =
    state.value

private fun readNodes(state: MutableState<List<ImportedVlessNode>>): List<ImportedVlessNode> =
    state.value

private fun readProfile(state: MutableState<AdobovsProfile>): AdobovsProfile =
    state.value

private fun readSelectedNodeId(state: MutableState<String>): String =
    state.value

private fun readSubscriptionUrl(state: MutableState<String>): String =
    state.value

private fun readConfigText(state: MutableState<String>): String =
    state.value

private fun readImportFailure(
    state: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
): ProcessCanonicalSubscriptionImport.State.Failed? =
    state.value

private fun readImporting(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeImporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readImportJob(state: MutableState<Job?>): Job? =
    state.value

private fun readSelectingRoute(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeSelectingRoute(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReady(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRestartTask(state: MutableState<Job?>): Job? =
    state.value

private fun readConnecting(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeConnecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRouteTitle(state: MutableState<String>): String =
    state.value

private fun readVpnStatus(state: MutableState<VpnStatus>): VpnStatus =
    state.value

private fun readSafetyPosture(state: MutableState<VpnSafetyPosture>): VpnSafetyPosture =
    state.value

private fun readStatusText(state: MutableState<String>): String =
    state.value

private fun readPendingConnectRequestId(state: MutableState<Long?>): Long? =
    state.value

// Result of the system VPN permission prompt.
private fun onVpnPermissionResult(
    context: Context,
    pendingConnectRequestId: MutableState<Long?>,
    statusText: MutableState<String>,
    result: ActivityResult,
) {
    // The id is read and cleared before branching so each permission result uses it at most once;
    // it may be null, and startDirect is then given null.
    val requestId = pendingConnectRequestId.value
    pendingConnectRequestId.value = null
    if (result.resultCode == Activity.RESULT_OK) {
        VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN tunnel...")
        SvobodaVpnService.startDirect(context, requestId)
        statusText.value = ""
    } else {
        statusText.value = ""
        VpnStatusStore.writePermissionFailure(context)
        // The diagnostic run is only recorded when a connect request id exists and the capture
        // session collects journeys. It is opened and closed at once because the tunnel never
        // starts after a declined prompt.
        if (requestId != null) {
            val session = StartupDiagnosticCapture.session
            if (session != null && session.collectJourneys) {
                StartupDiagnosticCapture.finishRun(
                    StartupDiagnosticCapture.startRun(requestId, WireJourneyKind.Connect),
                    false,
                    true,
                )
            }
        }
    }
}

private fun requestRouteRestart(
    scope: CoroutineScope,
    restartTask: MutableState<Job?>,
    context: android.content.Context,
    vpnStatus: MutableState<VpnStatus>,
    statusText: MutableState<String>,
    title: String,
    expectedIntent: Long,
    successText: String,
    failureText: String,
) {
    // A newer restart replaces the old one; the cancelled task's finally then sees a different job
    // in the slot and leaves it alone.
    restartTask.value?.cancel()
    val task = scope.launch(start = CoroutineStart.LAZY) {
        try {
            val restarted = SvobodaVpnService.restartDirect(context, title, expectedIntent)
            vpnStatus.value = readCurrentVpnStatus(context)
            statusText.value = if (restarted) successText else failureText
        } finally {
            // Only clear the slot if no newer restart has replaced this task.
            if (restartTask.value === coroutineContext[Job]) {
                restartTask.value = null
            }
        }
    }
    restartTask.value = task
    task.start()
}

internal fun selectRoute(
    context: android.content.Context,
    scope: CoroutineScope,
    ready: MutableState<Boolean>,
    routeBusy: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    restartTask: MutableState<Job?>,
    nodes: MutableState<List<ImportedVlessNode>>,
    selectedNodeId: MutableState<String>,
    vpnStatus: MutableState<VpnStatus>,
    statusText: MutableState<String>,
    node: ImportedVlessNode,
) {
    // Uses the stored status rather than the vpnStatus state, so a transition written by the
    // service but not yet shown still blocks the switch.
    val currentState = readCurrentVpnStatus(context).state
    if (!ready.value ||
        routeBusy.value ||
        selectingRoute.value ||
        restartTask.value != null ||
        currentState in setOf(VpnState.Connecting, VpnState.Disconnecting, VpnState.Interrupted)
    ) return
    // Captured before the store write changes the selection, so the restart check can tell whether
    // the route actually changed.
    val previousId = nodes.value.primaryNode(selectedNodeId.value)?.id
    // Snapshot taken before suspending; the restart only happens if the connection intent is still
    // this one after the write.
    val intentSnapshot = SvobodaVpnService.connectionIntentSnapshot()
    val shouldRestart = vpnStatus.value.state == VpnState.Connected ||
        SvobodaVpnService.isSystemVpnActive(context)
    // Set before launching so a repeated tap hits the guard above; it is always reset in finally.
    selectingRoute.value = true
    scope.launch {
        try {
            val committed = withContext(Dispatchers.IO) {
                SubscriptionStore.selectExact(context, node)
            }
            when (committed) {
                SelectionWrite.SAVED -> {
                    selectedNodeId.value = node.id
                    // Selecting the route that is already selected and connected needs no restart.
                    val connectedUnchanged =
                        node.id == previousId && node.id == SubscriptionStore.connectedNodeId(context)
                    if (!connectedUnchanged && shouldRestart && SvobodaVpnService.isConnectionIntentCurrent(intentSnapshot)) {
                        val status = "Switching to ${node.title}..."
                        VpnStatusStore.write(context, VpnState.Connecting, status)
                        vpnStatus.value = readCurrentVpnStatus(context)
                        statusText.value = status
                        // The restart runs as its own job, so selectingRoute clears when this
                        // coroutine ends while restartTask keeps blocking new selections until the
                        // restart finishes.
                        requestRouteRestart(
                            scope = scope,
                            restartTask = restartTask,
                            context = context,
                            vpnStatus = vpnStatus,
                            statusText = statusText,
                            title = node.title,
                            expectedIntent = intentSnapshot,
                            successText = "Connected through ${node.title}.",
                            failureText = "Could not switch to ${node.title}.",
                        )
                } else {
                    statusText.value = "Selected route: ${node.title}"
                }
                }
                SelectionWrite.MISSING_ROUTE -> statusText.value = "This route is no longer available."
                else ->
                    statusText.value = "Route preference could not be saved. VPN connection was not changed."
            }
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled scope is not reported as a failed selection; finally still
            // clears the flag.
            throw exception
        } catch (_: Exception) {
            statusText.value = "The route could not be selected. Try again."
        } finally {
            selectingRoute.value = false
        }
    }
}
