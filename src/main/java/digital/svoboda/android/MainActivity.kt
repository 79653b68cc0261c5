package digital.svoboda.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import digital.svoboda.android.account.AccountHandoffRunner
import digital.svoboda.android.account.AccountPortal
import digital.svoboda.android.account.ProcessAccountHandoff
import digital.svoboda.android.diagnostics.VariantDiagnosticLab
import digital.svoboda.android.subscription.CanonicalSubscriptionLink
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore

private const val REPLACEMENT_INTERRUPTED_KEY = "digital.svoboda.android.REPLACEMENT_INTERRUPTED"
private const val SCREENSHOT_FIXTURE_EXTRA = "digital.svoboda.android.SCREENSHOT_FIXTURE"

class MainActivity : ComponentActivity() {
    private var foregroundEpoch by mutableStateOf(0)
    private var screenshotFixtureEnabled by mutableStateOf(false)
    private var pendingSubscriptionReplacement by mutableStateOf<PendingSubscriptionReplacement?>(null)
    private var replacementInterrupted by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replacementInterrupted = savedInstanceState?.getBoolean(REPLACEMENT_INTERRUPTED_KEY) == true
        screenshotFixtureEnabled = isScreenshotFixtureRequested(intent)
        // Diagnostics are not installed while the screenshot fixture runs.
        if (!screenshotFixtureEnabled) {
            VariantDiagnosticLab.install(applicationContext)
        }
        // Start observing interrupted account handoffs before any
        // handoff from the launch intent is admitted.
        if (!screenshotFixtureEnabled) {
            ProcessAccountHandoff.observeInterruption(applicationContext)
        }
        receiveLaunchIntent(intent, initialLaunch = savedInstanceState == null)
        setContent {
            // Fixture mode never shows a replacement prompt, whatever state is held.
            val pending = if (screenshotFixtureEnabled) {
                null
            } else {
                pendingSubscriptionReplacement
            }
            SvobodaApp(
                foregroundEpoch = foregroundEpoch,
                onAccountHandoff = ::receiveAccountHandoff,
                onConfirmSubscriptionReplacement = pending?.let { value ->
                    remember(this, value) { { confirmReplacement(value) } }
                },
                onDismissSubscriptionReplacement = {
                    if (pendingSubscriptionReplacement == pending) {
                        pendingSubscriptionReplacement = null
                    }
                },
                onInterruptedReplacementAcknowledged = if (replacementInterrupted && !screenshotFixtureEnabled) {
                    remember(this) {
                        { replacementInterrupted = false }
                    }
                } else {
                    null
                },
                protectContent = screenshotFixtureEnabled,
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A pending replacement lives only in memory, so it is saved as "interrupted". After
        // recreation the user is told the replacement stopped instead of losing it silently.
        outState.putBoolean(REPLACEMENT_INTERRUPTED_KEY, replacementInterrupted || pendingSubscriptionReplacement != null)
    }

    override fun onStart() {
        super.onStart()
        // Increments on every start so the UI can react to each return to the foreground.
        foregroundEpoch = foregroundEpoch + 1
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        screenshotFixtureEnabled = isScreenshotFixtureRequested(intent)
        // A new intent is always a fresh launch, even if the activity was recreated earlier.
        receiveLaunchIntent(intent, initialLaunch = true)
    }

    private fun receiveLaunchIntent(
        incoming: Intent?,
        initialLaunch: Boolean,
    ) {
        val launch = incoming ?: return
        // Only VIEW intents carry a link to handle. Other actions keep their data untouched.
        val canonicalUrl = launch.dataString.takeIf { launch.action == Intent.ACTION_VIEW }
        // A VIEW link is either an account handoff for this
        // installation's client channel or a canonical subscription link.
        val accountUrl = canonicalUrl?.takeIf {
            AccountPortal.isHandoffUrl(it, AccountPortal.clientChannel(packageName))
        }
        val subscriptionUrl = canonicalUrl?.let(CanonicalSubscriptionLink::parse)
        // The link data is cleared from the retained intent so that a
        // recreated activity does not handle the same URL again.
        val sanitized = if (canonicalUrl == null) launch else Intent(launch).setData(null)
        setIntent(sanitized)
        // Launches replayed from history are not handled again.
        if (!initialLaunch || launch.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        accountUrl?.let(::receiveAccountHandoff)
        if (subscriptionUrl != null && !screenshotFixtureEnabled) {
            reviewExternalSubscription(subscriptionUrl)
        }
    }

    private fun reviewExternalSubscription(source: String) {
        // Any earlier prompt or interruption notice is dropped before inspecting, even if the
        // inspection then refuses.
        replacementInterrupted = false
        pendingSubscriptionReplacement = null
        val review = SubscriptionStore.inspectExternalImport(applicationContext, source)
        // No review means another action is in progress.
        if (review == null) {
            Toast.makeText(this, loadAppLanguage(this).text(
                "Finish the current action, then reopen the subscription link.",
                "Дождитесь завершения текущего действия, затем снова откройте ссылку подписки.",
            ), Toast.LENGTH_SHORT).show()
            return
        }
        if (review.requiresConfirmation) {
            // The import waits for the user's confirmation.
            pendingSubscriptionReplacement = PendingSubscriptionReplacement(source, review)
            return
        }
        submitReviewedSubscription(source, review)
    }

    private fun confirmReplacement(pending: PendingSubscriptionReplacement) {
        // Only the entry still pending may be submitted. A confirm callback from an earlier prompt
        // does nothing once that entry has been replaced or cleared.
        if (pendingSubscriptionReplacement != pending) return
        pendingSubscriptionReplacement = null
        submitReviewedSubscription(pending.source, pending.review)
    }

    private fun submitReviewedSubscription(
        source: String,
        review: SubscriptionStore.ExternalImportReview,
    ) {
        val submitted = ProcessCanonicalSubscriptionImport.submit(
            applicationContext,
            source,
            review.guard,
        )
        if (!submitted) {
            Toast.makeText(this, loadAppLanguage(this).text(
                "Could not start the import. Finish the current action or reopen the subscription link.",
                "Не удалось начать импорт. Дождитесь завершения текущего действия или снова откройте ссылку подписки.",
            ), Toast.LENGTH_SHORT).show()
        }
    }

    private fun receiveAccountHandoff(url: String) {
        // Fixture mode ignores handoffs from links and from the UI alike.
        if (screenshotFixtureEnabled) return
        // A new account handoff drops any pending or interrupted
        // subscription replacement.
        replacementInterrupted = false
        pendingSubscriptionReplacement = null
        // A busy refusal is shown to the user.
        val admission = ProcessAccountHandoff.submit(
            applicationContext,
            url,
            AccountPortal.clientChannel(packageName),
        )
        if (admission == AccountHandoffRunner.Admission.Busy) {
            Toast.makeText(this, loadAppLanguage(this).text(
                "Finish the current import, then reopen the account.",
                "Дождитесь завершения импорта, затем снова откройте кабинет.",
            ), Toast.LENGTH_SHORT).show()
        }
    }

    private fun isScreenshotFixtureRequested(intent: Intent?): Boolean {
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // The fixture is honoured only on debuggable builds. Release builds ignore the extra.
        return debuggable &&
            intent?.getBooleanExtra(SCREENSHOT_FIXTURE_EXTRA, false) == true
    }

    /**
     * This is a plain class, not a data class, so equality is by reference. Two reviews of the
     * same link are still different pending entries.
     */
    private class PendingSubscriptionReplacement(
        val source: String,
        val review: SubscriptionStore.ExternalImportReview,
    )

}
