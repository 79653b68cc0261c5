package digital.svoboda.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Network
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import digital.svoboda.android.account.AccountPortal
import digital.svoboda.android.account.AccountPortalDialog
import digital.svoboda.android.updates.DirectAppUpdates
import digital.svoboda.android.vpn.AndroidTunnelHealthProbe
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import kotlinx.coroutines.Job

/**
 * Checks for a direct APK update. Automatic checks run at most every six hours and only
 * through the app's own VPN network; a user-initiated check may also run without the VPN,
 * but only while it is fully disconnected.
 */
private suspend fun checkDirectUpdate(
    context: Context,
    checking: MutableState<Boolean>,
    lastCheckedAt: MutableState<Long?>,
    language: MutableState<AppLanguage>,
    updateAvailable: MutableState<Boolean>,
    userInitiated: Boolean,
) {
    // Re-entrancy guard. A check already in flight makes later calls return at once; the finally
    // block below always clears the flag.
    if (checking.value) return
    // elapsedRealtime is monotonic and keeps counting through sleep, so changing the wall clock
    // cannot skip or repeat the six-hour wait.
    val now = SystemClock.elapsedRealtime()
    val lastChecked = lastCheckedAt.value
    // Six hours between automatic checks.
    if (!userInitiated && lastChecked != null && now - lastChecked < 21_600_000L) return
    val vpnState = readCurrentVpnStatus(context).state
    val network: Network? = if (vpnState == VpnState.Connected) {
        AndroidTunnelHealthProbe(context).ownedVpnNetwork()
    } else {
        null
    }
    // A null network means the VPN is not Connected or no owned VPN network was found. Automatic
    // checks stop here; user checks continue on the default network.
    if (network == null) {
        if (!userInitiated) return
        // && binds tighter than ||. This blocks while the state is in between Disconnected/Failed
        // and Connected, or whenever isSystemVpnActive reports true.
        if (vpnState != VpnState.Disconnected && vpnState != VpnState.Failed ||
            SvobodaVpnService.isSystemVpnActive(context)
        ) {
            Toast.makeText(
                context,
                language.value.text(
                    "Finish connecting or disconnect the VPN before checking for updates.",
                    "Дождитесь подключения или отключите VPN, чтобы проверить обновления.",
                ),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
    }
    checking.value = true
    try {
        // Passing a null network lets DirectAppUpdates use the default route.
        val available = DirectAppUpdates.isAvailable(2026112903, network)
        // A null result counts as a failed check. lastCheckedAt is not advanced, so the next
        // automatic check can retry without the six-hour wait, and the previous updateAvailable
        // stays.
        if (available != null) {
            lastCheckedAt.value = SystemClock.elapsedRealtime()
            updateAvailable.value = available
        }
        // When an update is found no toast is shown; the result is reported only through
        // updateAvailable.
        if (userInitiated && available != true) {
            Toast.makeText(
                context,
                if (available == false) {
                    language.value.text(
                        "No newer version available.",
                        "У вас последняя версия.",
                    )
                } else {
                    language.value.text(
                        "Could not check for updates.",
                        "Не удалось проверить обновления.",
                    )
                },
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        // Runs even if isAvailable throws or the coroutine is cancelled, so checking never stays
        // stuck at true.
        checking.value = false
    }
}

private fun openDirectUpdate(context: Context, language: MutableState<AppLanguage>) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/files/android.apk")),
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(
            context,
            language.value.text(
                "Open downloads.example in your browser to download the update.",
                "Откройте downloads.example в браузере, чтобы скачать обновление.",
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}

private fun stopConnection(
    context: Context,
    vpnJob: MutableState<Job?>,
    vpnStatus: MutableState<VpnStatus>,
    statusMessage: MutableState<String>,
) {
    // The job is cancelled and cleared before the status is written, and Disconnecting is recorded
    // before the service is told to stop.
    vpnJob.value?.cancel()
    vpnJob.value = null
    VpnStatusStore.write(context, VpnState.Disconnecting, "Stopping VPN tunnel...")
    // Reading back from the store keeps the UI state equal to what was persisted.
    vpnStatus.value = VpnStatusStore.read(context)
    SvobodaVpnService.stop(context)
    statusMessage.value = ""
}

@Composable
private fun SvobodaAppContent(
    onConfirmReplace: (() -> Unit)?,
    onDismissReplace: () -> Unit,
    onDismissInterrupted: (() -> Unit)?,
    context: Context,
    language: MutableState<AppLanguage>,
    pendingHandoff: MutableState<String?>,
    onOpenHandoff: (String) -> Unit,
    screen: @Composable () -> Unit,
) {
    // The screen is drawn first so the dialogs below appear over it.
    Surface(modifier = Modifier.fillMaxSize()) {
        screen()
    }
    val handoffUrl = pendingHandoff.value
    if (handoffUrl != null) {
        AccountPortalDialog(
            handoffUrl,
            AccountPortal.clientChannel(context.packageName),
            language.value.code,
            { url -> openAccountHandoff(onOpenHandoff, pendingHandoff, url) },
            { pendingHandoff.value = null },
        )
    }
    // The replace prompt takes precedence, so at most one of these two alerts shows. The handoff
    // dialog can still appear alongside either.
    if (onConfirmReplace != null) {
        AlertDialog(
            onDismissRequest = onDismissReplace,
            confirmButton = { ReplaceAccessConfirmButton(onConfirmReplace, language) },
            dismissButton = { ReplaceAccessDismissButton(onDismissReplace, language) },
            title = {
                Text(
                    language.value.text(
                        "Replace saved access?",
                        "Заменить сохранённый доступ?",
                    ),
                )
            },
            text = {
                Text(
                    language.value.text(
                        "Import this link to replace the access saved on this device.",
                        "Импорт по этой ссылке заменит доступ, сохранённый на этом устройстве.",
                    ),
                )
            },
        )
    } else if (onDismissInterrupted != null) {
        AlertDialog(
            onDismissRequest = onDismissInterrupted,
            confirmButton = { ImportInterruptedConfirmButton(onDismissInterrupted, language) },
            title = {
                Text(
                    language.value.text(
                        "Import interrupted",
                        "Импорт прервался",
                    ),
                )
            },
            text = {
                Text(
                    language.value.text(
                        "This import did not replace your saved access. Reopen the subscription link to try again.",
                        "Этот импорт не заменил сохранённый доступ. Чтобы повторить импорт, снова откройте ссылку подписки.",
                    ),
                )
            },
        )
    }
}
