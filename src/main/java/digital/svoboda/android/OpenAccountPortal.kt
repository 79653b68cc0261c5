/*
 * Loads the account portal URL off the main thread and reports the result through the Compose
 * state holders passed in.
 */
package digital.svoboda.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the account portal URL for [sourceUrl] and stores it, updating UI state. */
internal suspend fun openAccountPortal(
    sourceUrl: String?,
    clientChannel: String,
    accountPortalUrl: androidx.compose.runtime.MutableState<String?>,
    statusText: androidx.compose.runtime.MutableState<String>,
    isOpeningAccount: androidx.compose.runtime.MutableState<Boolean>,
) {
    // runCatching turns any exception from the loader into the failure branch, so none reaches the
    // caller.
    runCatching { withContext(Dispatchers.IO) { accountUrlLoader(sourceUrl, clientChannel) } }
        .onSuccess { url ->
            accountPortalUrl.value = url
            statusText.value = "Secure account opened in Svoboda."
        }.onFailure { statusText.value = it.localizedMessage ?: "Account access is temporarily unavailable." }
    // This runs after either branch, so the busy flag is cleared on success and on failure.
    isOpeningAccount.value = false
}
