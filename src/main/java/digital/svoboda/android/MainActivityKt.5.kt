package digital.svoboda.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import digital.svoboda.android.diagnostics.LocalStartupFailure
import digital.svoboda.android.vpn.VpnStatusStore

// Shows the connection report dialog for a local startup failure: the
// button that opens it, the dialog itself, and the share and close actions.

@Composable
private fun LocalFailureReview(failure: LocalStartupFailure, language: AppLanguage) {
    val context = LocalContext.current
    // Keyed on failure, so a new failure resets the dialog to closed rather than leaving it open
    // over an older report.
    var shown by remember(failure) { mutableStateOf(false) }
    // Also used as the share chooser title.
    val title = language.text("Connection report", "Отчёт о подключении")
    TextButton(onClick = { shown = true }) {
        Text(language.text("View failure report", "Посмотреть отчёт о сбое"))
    }
    if (shown) {
        // The same localized text is shown here and sent as the shared body.
        val body = language.text(failure.english, failure.russian)
        AlertDialog(
            onDismissRequest = { shown = false },
            confirmButton = {
                TextButton(onClick = { shown = false; shareFailureReport(failure, title, context, body, language) }) {
                    Text(language.text("Share…", "Поделиться…"))
                }
            },
            dismissButton = { TextButton(onClick = { shown = false }) { Text(language.text("Close", "Закрыть")) } },
            title = { Text(title) },
            text = { Text(body) },
        )
    }
}

private fun shareFailureReport(
    failure: LocalStartupFailure,
    title: String,
    context: Context,
    body: String,
    language: AppLanguage,
) {
    // Share only if this failure is still the current one.
    val stillCurrent = VpnStatusStore.localStartupFailure.value == failure
    // If the failure changed after the dialog opened, the tap does nothing: no chooser and no
    // toast.
    if (stillCurrent) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, body)
        // If no app can take the chooser, a short toast replaces the uncaught exception.
        try {
            context.startActivity(Intent.createChooser(intent, title))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                language.text("Could not open sharing.", "Не удалось открыть меню отправки."),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
