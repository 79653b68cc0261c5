/*
 * Runs one profile import under an exclusive write ticket and reports the result through Compose
 * state. importAccessProfile runs on the IO dispatcher. On success the input field is cleared and
 * the status shows a route count or profile title in the chosen language. A
 * CanonicalDownloadFailure also stores a recovery state, other exceptions show a generic message,
 * and cancellation is rethrown. In every case the finally block gives the ticket back to
 * SubscriptionStore and clears the local importing flag.
 */
package digital.svoboda.android

import android.content.Context

import androidx.compose.runtime.MutableState

import digital.svoboda.android.subscription.CanonicalDownloadFailure
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionWriteFence

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun subscriptionImportAction(
    ticket: SubscriptionWriteFence.Exclusive,
    input: String,
    context: Context,
    subscriptionInput: MutableState<String>,
    appLanguage: MutableState<AppLanguage>,
    statusText: MutableState<String>,
    importRecovery: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    isLocallyImporting: MutableState<Boolean>,
) {
    try {
        val imported = withContext(Dispatchers.IO) {
            importAccessProfile(input, context, ticket)
        }
        // The input is cleared only after a successful import, so a failed attempt keeps the text
        // for a retry.
        subscriptionInput.value = ""
        statusText.value = when (imported) {
            is ImportedAccessProfile.SvobodaRoutes -> appLanguage.value.text(
                "Imported ${imported.nodes.size} routes.",
                "Импортировано маршрутов: ${imported.nodes.size}."
            )

            is ImportedAccessProfile.Adobovs -> appLanguage.value.text(
                "Imported ${imported.profile.title}.",
                "Импортирован профиль ${imported.profile.title}."
            )
        }
    } catch (exception: CancellationException) {
        // This catch comes before the generic Exception catch so that cancellation is not reported
        // as an import error; the finally block still runs.
        throw exception
    } catch (failure: CanonicalDownloadFailure) {
        val recovery = ProcessCanonicalSubscriptionImport.State.Failed(failure.problem, false)
        importRecovery.value = recovery
        statusText.value = canonicalImportError(appLanguage.value, recovery)
    } catch (exception: Exception) {
        statusText.value = appLanguage.value.text(
            "Could not import the profile. Check the full subscription link or route.",
            "Не удалось импортировать профиль. Проверьте полную ссылку или строку маршрута."
        )
    } finally {
        // The ticket is released even on failure or cancellation, so later profile writes are not
        // left waiting on it.
        SubscriptionStore.finishProfileWrite(ticket)
        isLocallyImporting.value = false
    }
}
