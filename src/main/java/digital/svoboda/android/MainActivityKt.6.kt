@file:JvmName("MainActivityKt")

package digital.svoboda.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import digital.svoboda.android.diagnostics.AndroidDiagnosticsPilot
import digital.svoboda.android.diagnostics.DiagnosticsConsent
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.vpn.VpnState

@Composable
private fun SubscriptionMetadataOption(language: AppLanguage) {
    val context = LocalContext.current
    // The stored setting is read once when this enters composition. After that, the local state
    // tracks it because onValueChange writes the setting first and then mirrors the same value
    // here.
    val enabled = remember { mutableStateOf(SubscriptionClientMetadata.enabled(context)) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = enabled.value,
                role = Role.Switch,
                onValueChange = {
                    SubscriptionClientMetadata.setEnabled(context, it)
                    enabled.value = it
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the label the free width, which pushes the switch to the row's end.
        Text(
            language.text(
                "Share subscription diagnostics",
                "Делиться диагностикой подписки",
            ),
            modifier = Modifier.weight(1f),
        )
        // onCheckedChange is null so the Row's toggleable handles every tap. The switch is only
        // visual, a tap is never handled twice, and the whole row reads as one switch to
        // accessibility services.
        Switch(checked = enabled.value, onCheckedChange = null)
    }
    Text(
        language.text(
            "Send your app and Android versions, device model, and network type with subscription requests to help diagnose connection problems.",
            "Версия приложения и Android, модель устройства и тип сети будут отправляться при запросе подписки. Это помогает выяснить причины сбоев подключения.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun DiagnosticsConsentSection(
    pilot: AndroidDiagnosticsPilot,
    language: AppLanguage,
    state: VpnState,
) {
    // Each flow emission recomposes this section with the newest value.
    val firstUseOffer by pilot.firstUseOffer.collectAsState()
    val consent by pilot.consent.collectAsState()
    val terminalFailure by pilot.terminalFailure.collectAsState()
    val manualReportStatus by pilot.manualReportStatus.collectAsState()

    // Keyed on pilot, so offerFirstUse runs once per pilot instance, not on every recomposition.
    // It runs again only if a different pilot is passed in.
    LaunchedEffect(pilot) { pilot.offerFirstUse() }

    // Only Failed and Interrupted count as a failed connection; every other VpnState hides the
    // measurement.
    val stateFailure = state == VpnState.Failed || state == VpnState.Interrupted
    // Only offer the measured failure when the user asked to be prompted per failure.
    val activeMeasurement = terminalFailure.takeIf { stateFailure && consent == DiagnosticsConsent.AskPerFailure }

    Spacer(Modifier.height(16.dp))
    SectionCard(
        language.text(
            "Connection diagnostics",
            "Диагностика подключения",
        ),
    ) {

            // The first-use block stays visible while firstUseOffer is true. Its only action is
            // completeFirstUse.
            if (firstUseOffer) {
                Text(
                    language.text(
                        "Help recover the service",
                        "Помогите восстановить сервис",
                    ),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    language.text(
                        "Svoboda asks only for lost paths and lost bytes, then converts them to a 1-byte or 2-byte share.",
                        "Свобода спрашивает только про потерянные пути и байты, затем переводит их в 1-байтную или 2-байтную долю.",
                    ),
                )
                Text(
                    language.text(
                        "No IP, DNS, SSID, stable identifier, ASN, public key, AS number, cookie, token, secret, URL, or raw signal is recorded.",
                        "Никакие IP, DNS, SSID, стабильные идентификаторы, ASN, публичные ключи, номера AS, cookies, токены, secret, URL или сырые сигналы не записываются.",
                    ),
                )
                OutlinedButton(onClick = pilot::completeFirstUse) {
                    Text(
                        language.text(
                            "Keep diagnostics disabled",
                            "Оставить диагностику отключенной",
                        ),
                    )
                }
            }
            Text(
                language.text(
                    "Crash and ANR diagnostics",
                    "Диагностика сбоев и ANR",
                ),
                style = MaterialTheme.typography.titleSmall,
            )
            // One choice row per DiagnosticsConsent entry, in declaration order. At most one row
            // is selected: the one equal to the current consent.
            DiagnosticsConsent.entries.forEach { value ->
                ChoiceRow(
                    selected = consent == value,
                    label = value.label(language),
                    onSelected = { pilot.setConsent(value) },
                )
            }
            Text(
                language.text(
                    "Delivery uses a Work Manager. Transient transport failures are retried with backoff, while redirected, policy-rejected, and config-mismatched submissions fail closed without entering the retry queue.",
                    "Доставкой управляет WorkManager. Временные сетевые ошибки повторяются с задержкой, а перенаправленные, отклоненные по политике и несовпадающие с настройками не входят в очередь повторов и не исчезают молча.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )

            // activeMeasurement is null unless the state is a failure, consent is AskPerFailure
            // and a terminal failure exists. Any of these missing hides both the summary and the
            // review button.
            if (activeMeasurement != null) {
                Text(
                    language.text(
                        "This failed connection detected about ${activeMeasurement.detectedLostPaths} lost paths and ${activeMeasurement.detectedLostBytes} measured lost bytes. Collapsed and reported values are derived on device and must be confirmed before upload.",
                        "В этом неудачном подключении обнаружено о ${activeMeasurement.detectedLostPaths} потерянных путях и ${activeMeasurement.detectedLostBytes} измеренных потерянных байтах. Свернутые и отправляемые значения рассчитываются на устройстве и требуют подтверждения перед отправкой.",
                    ),
                )
                // Passes the measurement captured in this composition, so review gets the same
                // values the text above shows.
                OutlinedButton(onClick = { pilot.review(activeMeasurement) }) {
                    Text(
                        language.text(
                            "Review diagnostics",
                            "Просмотреть диагностику",
                        ),
                    )
                }
            }
            // A null status shows nothing, and the last status stays until the flow emits again.
            manualReportStatus?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }

    }
}
