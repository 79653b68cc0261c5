package digital.svoboda.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import digital.svoboda.android.subscription.CanonicalSubscriptionLink
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun importOnClick(
    context: Context,
    scope: CoroutineScope,
    importing: State<Boolean>,
    refreshing: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    linkText: MutableState<String>,
    importJob: MutableState<Job?>,
    importingState: MutableState<Boolean>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    appLanguage: MutableState<AppLanguage>,
    statusMessage: MutableState<String>
) {
    // Bails out while an import, a refresh or another tracked job is running. The button's enabled
    // state checks only importing, so this also stops clicks during a refresh.
    if (importing.value || refreshing.value || activeJob.value != null) return
    // The text is read once here, so edits made after the click do not change what gets imported.
    val link = linkText.value
    // Canonical links go through the process-wide importer; anything else is imported here.
    val canonical = CanonicalSubscriptionLink.parse(link.trim())
    if (canonical != null) {
        // The field is cleared only when submit accepts the link; otherwise the text stays for
        // another try. Either way a canonical link never reaches the local import below.
        if (ProcessCanonicalSubscriptionImport.submit(context, canonical)) {
            linkText.value = ""
        }
        return
    }
    // A null generation means nothing starts and no UI state is touched. The generation is handed
    // to runImport with the link.
    val generation = SubscriptionStore.beginProfileWrite() ?: return
    importJob.value?.cancel()
    // Status flags are set before launching, so the UI shows the import as running on the next
    // frame.
    importingState.value = true
    failedState.value = null
    statusMessage.value = appLanguage.value.text(
        "Importing subscription…",
        "Импортируем подписку…"
    )
    // UNDISPATCHED runs runImport on the click's thread up to its first suspension, before this
    // function returns.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        runImport(
            generation,
            link,
            context,
            linkText,
            appLanguage,
            statusMessage,
            failedState,
            importingState
        )
    }
}

private fun refreshOnClick(
    scope: CoroutineScope,
    context: Context,
    currentMessage: MutableState<String?>,
    importing: State<Boolean>,
    refreshing: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    statusMessage: MutableState<String>,
    importJob: MutableState<Job?>,
    importingState: MutableState<Boolean>,
    currentState: MutableState<Any?>,
    appLanguage: MutableState<AppLanguage>
) {
    // Uses the default start, and the same scope is also passed into runRefresh.
    scope.launch {
        runRefresh(
            context,
            currentMessage,
            importing,
            refreshing,
            activeJob,
            statusMessage,
            importJob,
            importingState,
            currentState,
            scope,
            appLanguage
        )
    }
}

// Link field, import button and, when currentMessage is not blank, a refresh button.
@Composable
private fun ColumnScope.sectionCardContent(
    context: Context,
    scope: CoroutineScope,
    currentState: MutableState<Any?>,
    refreshing: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    currentMessage: MutableState<String?>,
    importJob: MutableState<Job?>,
    linkText: MutableState<String>,
    importing: State<Boolean>,
    importingState: MutableState<Boolean>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    appLanguage: MutableState<AppLanguage>,
    statusMessage: MutableState<String>
) {
    // Disabled during an import, which keeps the text stable while it is in use.
    OutlinedTextField(
        value = linkText.value,
        onValueChange = { linkText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                appLanguage.value.text(
                    "Subscription link or routes",
                    "Ссылка подписки или маршруты"
                )
            )
        },
        minLines = 1,
        maxLines = 4,
        enabled = !importing.value
    )

    Spacer(modifier = Modifier.height(12.dp))

    // Blank text disables the button, so importOnClick is never reached from here with an empty or
    // whitespace-only link.
    Button(
        onClick = {
            importOnClick(
                context,
                scope,
                importing,
                refreshing,
                activeJob,
                linkText,
                importJob,
                importingState,
                failedState,
                appLanguage,
                statusMessage
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !linkText.value.isBlank() && !importing.value
    ) {
        Text(
            if (importing.value) {
                appLanguage.value.text("Importing...", "Импортируем...")
            } else {
                appLanguage.value.text("Import Subscription", "Импортировать подписку")
            }
        )
    }

    Spacer(modifier = Modifier.height(12.dp))

    // The refresh button appears only when currentMessage is non-null and not blank.
    if (!currentMessage.value.isNullOrBlank()) {
        TextButton(
            onClick = {
                refreshOnClick(
                    scope,
                    context,
                    currentMessage,
                    importing,
                    refreshing,
                    activeJob,
                    statusMessage,
                    importJob,
                    importingState,
                    currentState,
                    appLanguage
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !importing.value
        ) {
            Text(
                if (importing.value) {
                    appLanguage.value.text("Refreshing...", "Обновляем...")
                } else {
                    appLanguage.value.text("Refresh Subscription", "Обновить подписку")
                }
            )
        }
    }
}
