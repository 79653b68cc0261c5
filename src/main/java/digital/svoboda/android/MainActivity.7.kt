package digital.svoboda.android

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Store builds get only the account and support buttons. The account button stays disabled while
 * an open is running, while busy is true, or while an adobovs profile is set.
 */
@Composable
private fun ColumnScope.SubscriptionSection(
    storeBuild: Boolean,
    scope: CoroutineScope,
    context: Context,
    language: MutableState<AppLanguage>,
    accountToken: MutableState<String>,
    updateButtonHidden: MutableState<Boolean>,
    checkingForUpdates: MutableState<Boolean>,
    updateStatus: MutableState<String>,
    openingAccount: MutableState<Boolean>,
    busy: State<Boolean>,
    adobovsProfile: MutableState<AdobovsProfile?>,
    statusMessage: MutableState<String>,
    accountHandoff: MutableState<String?>,
    deletionUrl: MutableState<String?>
) {
    if (!storeBuild) {
        SubscriptionMetadataOption(language.value)
    }
    // checkForUpdates receives updateButtonHidden so it can hide this button. The button is
    // disabled while a check runs, so checks never overlap.
    if (!storeBuild && !updateButtonHidden.value) {
        TextButton(
            onClick = {
                scope.launch {
                    checkForUpdates(context, checkingForUpdates, updateStatus, language, updateButtonHidden)
                }
            },
            enabled = !checkingForUpdates.value
        ) {
            Text(language.value.text("Check for updates", "Проверить обновления"))
        }
    }
    // Token and channel are read at click time, and openingAccount is set before the coroutine
    // starts. This disables the button at once, so a second tap cannot start a parallel portal
    // open.
    Button(
        onClick = {
            val token = accountToken.value
            val channel = AccountPortal.clientChannel(context.packageName)
            openingAccount.value = true
            statusMessage.value = "Opening secure account..."
            scope.launch {
                openAccountPortal(token, channel, accountHandoff, statusMessage, openingAccount)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !openingAccount.value && !busy.value && adobovsProfile.value == null
    ) {
        // The label follows the same channel the click handler sends. Only the "android-direct"
        // channel is labelled as offering payment.
        val channel = AccountPortal.clientChannel(context.packageName)
        Text(
            if (openingAccount.value) {
                language.value.text("Opening...", "Открываем...")
            } else if (channel == "android-direct") {
                language.value.text("Account and payment", "Кабинет и оплата")
            } else {
                language.value.text("Open account", "Открыть кабинет")
            }
        )
    }
    if (false) {
        TextButton(
            onClick = {
                deletionUrl.value = AccountPortal.deletionPageUrl(language.value.code)
            }
        ) {
            Text(language.value.text("Request account deletion", "Запросить удаление аккаунта"))
        }
    }
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
    TextButton(
        onClick = {
            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")))
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(language.value.text("Contact support", "Написать в поддержку"))
    }
}

// Clears the pending deletion page before handing the URL on.
private fun finishDeletionHandoff(
    openHandoff: (String) -> Unit,
    deletionUrl: MutableState<String?>,
    handoffUrl: String
) {
    deletionUrl.value = null
    openHandoff(handoffUrl)
}

@Composable
private fun ReplaceAccessButton(onClick: () -> Unit, language: MutableState<AppLanguage>) {
    TextButton(onClick = onClick) {
        Text(language.value.text("Replace access", "Заменить доступ"))
    }
}

@Composable
private fun DialogCancelButton(onClick: () -> Unit, language: MutableState<AppLanguage>) {
    TextButton(onClick = onClick) {
        Text(language.value.text("Cancel", "Отмена"))
    }
}

@Composable
private fun DialogOkButton(onClick: () -> Unit, language: MutableState<AppLanguage>) {
    TextButton(onClick = onClick) {
        Text(language.value.text("OK", "Понятно"))
    }
}
