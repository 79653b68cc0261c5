package digital.svoboda.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import digital.svoboda.android.diagnostics.AndroidDiagnosticsPilot
import digital.svoboda.android.diagnostics.DiagnosticsConsent
import digital.svoboda.android.diagnostics.FirstUseChoice
import digital.svoboda.android.diagnostics.ManualReportStatus
import digital.svoboda.android.diagnostics.StartupDiagnosticCapture

// Content of the diagnostics consent section card: the first-use choice buttons,
// the per-failure report question, the manual report status and the consent switches.
@Composable
fun ColumnScope.diagnosticsConsentSectionContent(
    language: AppLanguage,
    pilot: AndroidDiagnosticsPilot,
    measurement: StartupDiagnosticCapture.Measurement?,
    manualReportEnabled: Boolean,
    consentGiven: State<Boolean>,
    reportStatus: State<ManualReportStatus>,
    consent: State<DiagnosticsConsent>,
) {
    Text(
        text = language.text(
            "Reports cover connection attempts and automatic recovery after an interruption. " +
                "They are linked to your SVOBODA access and include the route, protocol, result, hour, network type, software versions and failure stage when known. " +
                "With your permission, reports go over your regular internet connection outside the VPN. We look up its network operator, approximate country and region without storing the report’s IP address.",
            "Отчёты охватывают попытки подключения и автопереключение после обрыва. " +
                "Они привязаны к вашему доступу SVOBODA и содержат маршрут, протокол, результат, час, тип сети, версии ПО и этап сбоя, если он известен. " +
                "С вашего согласия отчёты уходят через обычный интернет в обход VPN. " +
                "Мы определяем оператора, примерную страну и регион этой сети без сохранения IP-адреса отчёта.",
        ),
    )
    // This extra disclosure appears only when the pilot records whole connection journeys, not
    // just failures.
    if (pilot.capturesConnectionJourneys) {
        Text(
            text = language.text(
                "A report includes all routes tried after a Connect tap, including first-route success, switches, measured test bytes and the time to the first confirmed traffic.",
                "В отчёт входят все маршруты после нажатия «Подключить», в том числе успех с первой попытки, переключения, объём тестовых данных и время до первого подтверждённого трафика.",
            ),
        )
    }
    // The three first-use choices appear only while consentGiven is true; the failure question,
    // report status and consent switches appear only when it is false.
    if (consentGiven.value) {
        TextButton(onClick = {
            pilot.answerFirstUse(FirstUseChoice.AllowFutureReports)
        }) {
            Text(language.text("Send automatically", "Отправлять автоматически"))
        }
        TextButton(onClick = {
            pilot.answerFirstUse(FirstUseChoice.AskPerFailure)
        }) {
            Text(language.text("Ask after a failure", "Спрашивать при сбое"))
        }
        TextButton(onClick = {
            pilot.answerFirstUse(FirstUseChoice.OptOut)
        }) {
            Text(language.text("Turn off", "Выключить"))
        }
    } else {
        // A pending failure measurement takes precedence, so the manual report status is hidden
        // while a per-failure question is open.
        if (measurement != null) {
            Text(language.text("Send a report for this failure?", "Отправить отчёт об этом сбое?"))
            // The answer is tied to this captured measurement; true sends it and false declines
            // it.
            TextButton(onClick = { pilot.answerFailure(measurement, true) }) {
                Text(language.text("Send this report", "Отправить этот отчёт"))
            }
            TextButton(onClick = { pilot.answerFailure(measurement, false) }) {
                Text(language.text("Do not send", "Не отправлять"))
            }
        } else if (manualReportEnabled) {
            // This when is an expression, so it must cover every ManualReportStatus; Idle maps to
            // null and shows no line.
            val statusText = when (reportStatus.value) {
                ManualReportStatus.Idle -> null
                ManualReportStatus.Sending -> language.text("Sending report…", "Отправляем отчёт…")
                ManualReportStatus.WaitingForInternet -> language.text("Waiting for a direct connection.", "Ждём обычное подключение к интернету.")
                ManualReportStatus.Delivered -> language.text("Report sent.", "Отчёт отправлен.")
                ManualReportStatus.Unconfirmed -> language.text("Report delivery could not be confirmed.", "Доставку отчёта подтвердить не удалось.")
            }
            if (statusText != null) Text(statusText)
        }
        // The current setting and the switches stay hidden until the first-use question has been
        // answered.
        if (consent.value != DiagnosticsConsent.FirstUseUnanswered) {
            Text(
                when (consent.value) {
                    DiagnosticsConsent.AllowFutureReports -> language.text("Automatic", "Автоматически")
                    DiagnosticsConsent.AskPerFailure -> language.text("Ask after a failure", "Спрашивать при сбое")
                    else -> language.text("Off", "Выключено")
                },
            )
            // Each switch is left out when it matches the current setting, so only the two other
            // choices are offered.
            if (consent.value != DiagnosticsConsent.AllowFutureReports) {
                TextButton(onClick = {
                    pilot.changeConsent(DiagnosticsConsent.AllowFutureReports)
                }) { Text(language.text("Send automatically", "Отправлять автоматически")) }
            }
            if (consent.value != DiagnosticsConsent.AskPerFailure) {
                TextButton(onClick = {
                    pilot.changeConsent(DiagnosticsConsent.AskPerFailure)
                }) { Text(language.text("Ask after a failure", "Спрашивать при сбое")) }
            }
            if (consent.value != DiagnosticsConsent.OptedOut) {
                TextButton(onClick = {
                    pilot.changeConsent(DiagnosticsConsent.OptedOut)
                }) { Text(language.text("Turn off", "Выключить")) }
            }
        }
    }
}
