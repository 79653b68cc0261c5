package digital.svoboda.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import digital.svoboda.android.account.AccountPortal
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatusStore
import kotlinx.coroutines.Job

// Switches the app language and persists the choice.
@Composable
private fun LanguageSwitch(
    context: Context,
    appLanguage: MutableState<AppLanguage>,
) {
    TextButton(
        onClick = {
            appLanguage.value = AppLanguage.Russian
            saveAppLanguage(context, appLanguage.value)
        },
    ) {
        Text("RU")
    }
    TextButton(
        onClick = {
            appLanguage.value = AppLanguage.English
            saveAppLanguage(context, appLanguage.value)
        },
    ) {
        Text("EN")
    }
}

// Main action buttons of the connection card; the shown action depends on the current VPN state.
@Composable
private fun ColumnScope.ConnectionSection(
    language: AppLanguage,
    context: Context,
    connected: Boolean,
    vpnStatus: MutableState<VpnStatus>,
    selectedNodeId: MutableState<String>,
    nodes: MutableState<List<ImportedVlessNode>>,
    profile: MutableState<AdobovsProfile?>,
    playerReady: MutableState<Boolean>,
    playLoading: State<Boolean>,
    cabinetLaunchInFlight: MutableState<Boolean>,
    pendingStartElapsed: MutableState<Long?>,
    message: MutableState<String>,
    cabinetUrl: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    connectJob: MutableState<Job?>,
    safety: MutableState<VpnSafetyPosture>,
    onDisconnect: () -> Unit,
) {
    // A non-null connect job counts as an attempt in progress even if the stored state has not
    // reached Connecting yet.
    val action = connectionHomeAction(vpnStatus.value.state, connected, connectJob.value != null)
    when (action) {
        ConnectionHomeAction.None -> {
            // The account button appears only when fully disconnected, not in the other states
            // that map to None.
            if (!connected && vpnStatus.value.state == VpnState.Disconnected) {
                Button(
                    enabled = !playLoading.value && playerReady.value,
                    onClick = {
                        cabinetUrl.value = AccountPortal.cabinetUrl(
                            AccountPortal.clientChannel(context.packageName),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(language.text("Open account", "Открыть кабинет"))
                }
            }
        }
        ConnectionHomeAction.Stop -> {
            Button(
                onClick = onDisconnect,
                enabled = !safety.value.alwaysOn,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        safety.value.alwaysOn -> language.text(
                            "Managed by Android Always-on",
                            "Управляется Android Always-on",
                        )
                        // An attempt still in progress is labelled as a cancel, though it calls
                        // the same disconnect handler.
                        vpnStatus.value.state == VpnState.Connecting || connectJob.value != null -> {
                            language.text("Cancel connection", "Отменить подключение")
                        }
                        else -> language.text("Disconnect", "Отключить")
                    },
                )
            }
        }
        ConnectionHomeAction.Connect,
        ConnectionHomeAction.Retry,
        -> {
            Button(
                onClick = {
                    startConnection(
                        context,
                        launcher,
                        profile,
                        nodes,
                        selectedNodeId,
                        vpnStatus,
                        message,
                        pendingStartElapsed,
                    )
                },
                enabled = playerReady.value && !playLoading.value && !cabinetLaunchInFlight.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (action == ConnectionHomeAction.Retry) {
                        language.text("Try again", "Попробовать снова")
                    } else {
                        language.text("Connect", "Подключить")
                    },
                )
            }
        }
    }

    // A failed state that does not map to Stop still offers a secondary disconnect, except under
    // Always-on, where the system owns the tunnel.
    if (vpnStatus.value.state == VpnState.Failed &&
        action != ConnectionHomeAction.Stop &&
        !safety.value.alwaysOn
    ) {
        TextButton(
            onClick = onDisconnect,
        ) {
            Text(language.text("Disconnect", "Отключить"))
        }
    }
}

private fun startConnection(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    profile: MutableState<AdobovsProfile?>,
    nodes: MutableState<List<ImportedVlessNode>>,
    selectedNodeId: MutableState<String>,
    vpnStatus: MutableState<VpnStatus>,
    message: MutableState<String>,
    pendingStartElapsed: MutableState<Long?>,
) {
    // Title comes from the profile, otherwise from the primary node; with neither, nothing is
    // written and no start is attempted.
    val title = profile.value?.title ?: run {
        val node = primaryNode(nodes.value, selectedNodeId.value) ?: return
        node.title
    }
    // Captured before any permission prompt, so the recorded start time includes the time the user
    // spends on the system dialog.
    val startedAt = SystemClock.elapsedRealtime()
    // Status is written to the store first and then read back, so the UI shows what the store
    // holds rather than a local copy.
    VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN: $title")
    vpnStatus.value = readCurrentVpnStatus(context)
    message.value = ""
    // A non-null intent means the user still has to grant the VPN permission.
    val prepareIntent = VpnService.prepare(context)
    if (prepareIntent != null) {
        // Remembered only on the permission path; the direct path hands the timestamp straight to
        // the service.
        pendingStartElapsed.value = startedAt
        launcher.launch(prepareIntent)
    } else {
        SvobodaVpnService.startDirect(context, startedAt)
    }
}

private fun openSupportEmail(
    context: Context,
    language: AppLanguage,
    supportError: MutableState<String>,
) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vpn-app.example"))
    // startActivity throws when no app handles mailto; the failure text then shows the address so
    // the user can write manually.
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        supportError.value = language.text(
            "Email support@vpn-app.example.",
            "Напишите на support@vpn-app.example.",
        )
    }
}
