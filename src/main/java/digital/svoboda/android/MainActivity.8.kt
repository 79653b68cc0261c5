package digital.svoboda.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import digital.svoboda.android.vpn.VpnSafetyPosture
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus

// Connection card: status badge, route text, failure hints, the caller's
// controls and a collapsible details block with a link to Android VPN settings.
@Composable
private fun ConnectionSection(
    language: AppLanguage,
    status: VpnStatus,
    routeTitle: String,
    routeModeTitle: String,
    activationTitle: String,
    posture: VpnSafetyPosture,
    hasProfile: Boolean,
    controls: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the details toggle through configuration changes such as rotation.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    SectionCard(language.text("Connection", "Соединение")) {
        StatusBadgeRow(status, language)
        // Without a profile there is no route to show, so an onboarding hint takes its place.
        if (hasProfile) {
            Text(routeTitle, style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(
                language.text(
                    "Open your access link from the bot or your account, or enter it below.",
                    "Откройте ссылку доступа из бота или кабинета. Её также можно ввести ниже.",
                ),
            )
        }
        // The permission denial is recognised only by this exact message text, so changing the
        // wording elsewhere makes it fall through to the generic failure text below. It must stay
        // ahead of the plain Failed branch, which would otherwise catch it first.
        if (
            status.state == VpnState.Failed &&
            status.message == "Android VPN permission was not granted."
        ) {
            Text(
                language.text(
                    "Android needs your permission to start the VPN. Try again and allow the connection.",
                    "Для запуска VPN нужно разрешение Android. Повторите попытку и разрешите подключение.",
                ),
            )
        } else if (status.state == VpnState.Failed) {
            Text(
                if (posture.lockdownEnabled) {
                    language.text(
                        "VPN is not working. Android is blocking internet access.",
                        "VPN не работает. Android блокирует доступ к интернету.",
                    )
                } else {
                    language.text(
                        "VPN is not working. Traffic may go directly over your connection.",
                        "VPN не работает. Трафик может идти напрямую.",
                    )
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleSmall,
            )
        } else if (status.state == VpnState.Interrupted) {
            Text(
                if (posture.lockdownEnabled) {
                    language.text(
                        "Waiting for internet access to reconnect the VPN. Android blocks connections outside the VPN.",
                        "Ждём появления интернета, чтобы восстановить VPN. Android блокирует соединения вне VPN.",
                    )
                } else {
                    language.text(
                        "Waiting for internet access to reconnect the VPN.",
                        "Ждём появления интернета, чтобы восстановить VPN.",
                    )
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        // The caller's controls go in the card's ColumnScope, below the status hints and above the
        // details toggle.
        controls()
        TextButton(onClick = { showDetails = !showDetails }) {
            Text(
                if (showDetails) {
                    language.text("Hide connection details", "Скрыть подробности")
                } else {
                    language.text("Connection details", "Подробности подключения")
                },
            )
        }
        if (showDetails) {
            HorizontalDivider(Modifier.padding(vertical = 10.dp))
            StatusRow(language.text("Mode", "Режим"), routeModeTitle)
            StatusRow(language.text("Activation", "Активация"), activationTitle)
            StatusRow(language.text("Android safety", "Безопасность Android"), posture.displayTitle(language))
            StatusRow(language.text("Status detail", "Подробности"), status.message)
            // The context is read during composition because the onClick lambda below cannot read
            // composition locals.
            val context = LocalContext.current
            TextButton(onClick = { context.startActivity(Intent("android.settings.VPN_SETTINGS")) }) {
                Text(language.text("Open Android VPN settings", "Настройки VPN в Android"))
            }
        }
    }
}

/**
 * The first matching branch wins. An unchecked posture hides both flags, and lockdownEnabled is
 * tested before alwaysOn, so a posture with both set reads as "blocked".
 */
private fun VpnSafetyPosture.displayTitle(language: AppLanguage): String = when {
    !checked -> language.text("Check in Android VPN settings", "Проверьте в настройках VPN Android")
    lockdownEnabled -> language.text("Always-on · direct fallback blocked", "Always-on · прямой выход заблокирован")
    alwaysOn -> language.text("Always-on · direct fallback allowed", "Always-on · прямой выход разрешён")
    else -> language.text("Manual · direct fallback allowed", "Вручную · прямой выход разрешён")
}
