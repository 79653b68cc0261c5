/*
 * Turns incoming VIEW links into account handoffs or reviewed subscription imports, and draws one
 * Compose screen for connection state, routes, subscription import and refresh, update checks and
 * diagnostics consent. SvobodaApp creates the shared UI state as remembered MutableState holders
 * seeded from SubscriptionStore and VpnStatusStore, then passes those same holders to the section
 * composables and top-level action functions, which read and write them directly. Actions write
 * the stores first and then copy the stored value into state. A one-second polling effect pulls
 * status, safety posture and selection back, and effects turn the process-wide importer and
 * handoff StateFlows into status text. A debuggable-only screenshot mode swaps in fixture data and
 * skips the store-backed effects.
 */
package digital.svoboda.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Network
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.svoboda.android.account.AccountHandoffRunner
import digital.svoboda.android.account.AccountPortal
import digital.svoboda.android.account.AccountPortalDialog
import digital.svoboda.android.account.ProcessAccountHandoff
import digital.svoboda.android.diagnostics.AndroidDiagnosticsPilot
import digital.svoboda.android.diagnostics.DiagnosticsConsent
import digital.svoboda.android.diagnostics.FirstUseChoice
import digital.svoboda.android.diagnostics.LocalStartupFailure
import digital.svoboda.android.diagnostics.ManualReportStatus
import digital.svoboda.android.diagnostics.ProcessAndroidDiagnosticsPilot
import digital.svoboda.android.diagnostics.StartupDiagnosticCapture
import digital.svoboda.android.diagnostics.VariantDiagnosticLab
import digital.svoboda.android.diagnostics.WireJourneyKind
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.CanonicalDownloadFailure
import digital.svoboda.android.subscription.CanonicalSubscriptionLink
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.subscription.SubscriptionImportParser
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionStore.SelectionWrite
import digital.svoboda.android.subscription.SubscriptionWriteFence
import digital.svoboda.android.subscription.TransportManifestTrust
import digital.svoboda.android.subscription.failoverNodeCode
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.updates.DirectAppUpdates
import digital.svoboda.android.vpn.AndroidTunnelHealthProbe
import digital.svoboda.android.vpn.LibboxSmoke
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnSafetyPosture
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import digital.svoboda.android.vpn.reconciledWithSystemVpn
import java.net.URI
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bundle key that records, across activity recreation, whether a subscription replacement was
 * pending or interrupted; onCreate reads it back into replacementInterrupted.
 */
private const val REPLACEMENT_INTERRUPTED_KEY = "digital.svoboda.android.REPLACEMENT_INTERRUPTED"
/**
 * Boolean intent extra that requests screenshot mode; isScreenshotFixtureRequested honours it only
 * in debuggable builds.
 */
private const val SCREENSHOT_FIXTURE_EXTRA = "digital.svoboda.android.SCREENSHOT_FIXTURE"

/**
 * Routes VIEW data from launch and new intents to the account handoff runner or to the
 * subscription review. It keeps the pending replace confirmation as Compose state, which
 * setContent turns into dialogs.
 */
class MainActivity : ComponentActivity() {
    /**
     * Incremented in each onStart. SvobodaApp keys its update check and startup refresh on it, so
     * both run again whenever the activity returns to the foreground. Both skip while the value is
     * still zero, before the first onStart.
     */
    private var foregroundEpoch by mutableStateOf(0)
    /**
     * Recomputed from every incoming intent, so a later intent without the extra turns screenshot
     * mode off again; SvobodaApp's remembered holders are keyed on it and rebuild when it flips.
     */
    private var screenshotFixtureEnabled by mutableStateOf(false)
    /**
     * The reviewed link waiting for the user to confirm the replacement.
     * PendingSubscriptionReplacement is a plain class, so equality is by reference, and a callback
     * captured for one review cannot act on a newer one.
     */
    private var pendingSubscriptionReplacement by mutableStateOf<PendingSubscriptionReplacement?>(null)
    /**
     * True when a pending confirmation was lost to activity recreation. It drives the "Import
     * interrupted" dialog until the user dismisses it or a new link or handoff arrives.
     */
    private var replacementInterrupted by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no bundle, so the comparison with true yields false; after recreation
        // this restores the flag written by onSaveInstanceState.
        replacementInterrupted = savedInstanceState?.getBoolean(REPLACEMENT_INTERRUPTED_KEY) == true
        screenshotFixtureEnabled = isScreenshotFixtureRequested(intent)
        if (!screenshotFixtureEnabled) {
            // Diagnostics setup and the interruption observer run only outside screenshot mode,
            // and both run before the launch intent is handled below.
            VariantDiagnosticLab.install(applicationContext)
        }
        // Start observing interrupted account handoffs before any
        // handoff from the launch intent is admitted.
        if (!screenshotFixtureEnabled) {
            ProcessAccountHandoff.observeInterruption(applicationContext)
        }
        // A recreated activity has a non-null bundle and passes initialLaunch = false, so the
        // retained intent is not handled a second time.
        receiveLaunchIntent(intent, initialLaunch = savedInstanceState == null)
        setContent {
            // In screenshot mode the pending review is hidden, so no replacement dialog covers the
            // fixture screen.
            val pending = if (screenshotFixtureEnabled) {
                null
            } else {
                pendingSubscriptionReplacement
            }
            // The confirm lambda is remembered per pending instance, so each new review gets its
            // own lambda bound to that review.
            SvobodaApp(
                foregroundEpoch = foregroundEpoch,
                onAccountHandoff = ::receiveAccountHandoff,
                confirmSubscriptionReplacement = pending?.let { value ->
                    remember(this, value) { { confirmReplacement(value) } }
                },
                cancelSubscriptionReplacement = {
                    if (pendingSubscriptionReplacement == pending) {
                        // Clears only when the dialog being cancelled was built for the current
                        // pending review; a cancel from a dialog built for an older review leaves
                        // a newer one in place.
                        pendingSubscriptionReplacement = null
                    }
                },
                dismissReplacementInterruption = if (replacementInterrupted && !screenshotFixtureEnabled) {
                    remember(this) {
                        { replacementInterrupted = false }
                    }
                } else {
                    null
                },
                screenshotFixtureEnabled = screenshotFixtureEnabled,
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The pending review itself is not saved. After a recreation while the confirm dialog is
        // open, onCreate restores only this flag, so the user sees the interruption dialog instead
        // of the confirmation and must reopen the link.
        outState.putBoolean(REPLACEMENT_INTERRUPTED_KEY, replacementInterrupted || pendingSubscriptionReplacement != null)
    }

    override fun onStart() {
        super.onStart()
        // Also runs on the first start, which moves the epoch from 0 to 1 and enables the
        // foreground effects.
        foregroundEpoch = foregroundEpoch + 1
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-evaluated for each new intent. The intent is handled as an initial launch, so its
        // link is processed unless the history flag is set.
        screenshotFixtureEnabled = isScreenshotFixtureRequested(intent)
        receiveLaunchIntent(intent, initialLaunch = true)
    }

    private fun receiveLaunchIntent(
        incoming: Intent?,
        initialLaunch: Boolean,
    ) {
        // A null intent leaves the retained intent and all state unchanged.
        val launch = incoming ?: return
        // Only ACTION_VIEW intents contribute a link; for any other action both link checks below
        // see null.
        val canonicalUrl = launch.dataString.takeIf { launch.action == Intent.ACTION_VIEW }
        // A VIEW link is either an account handoff for this
        // installation's client channel or a canonical subscription link.
        val accountUrl = canonicalUrl?.takeIf {
            AccountPortal.isHandoffUrl(it, AccountPortal.clientChannel(packageName))
        }
        // Parsed independently of the handoff check. A null result means the link is not a
        // canonical subscription link.
        val subscriptionUrl = canonicalUrl?.let(CanonicalSubscriptionLink::parse)
        // The link data is cleared from the retained intent so that a
        // recreated activity does not handle the same URL again.
        val sanitized = if (canonicalUrl == null) launch else Intent(launch).setData(null)
        setIntent(sanitized)
        // Launches replayed from history are not handled again.
        if (!initialLaunch || launch.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // The handoff is submitted before the subscription review, and each receives the link only
        // if its own check above matched. The sanitizing above has already run, so even a skipped
        // history launch leaves no link in the retained intent.
        accountUrl?.let(::receiveAccountHandoff)
        // Screenshot mode skips the subscription review here; receiveAccountHandoff applies the
        // same guard itself.
        if (subscriptionUrl != null && !screenshotFixtureEnabled) {
            reviewExternalSubscription(subscriptionUrl)
        }
    }

    /**
     * Clears any pending confirmation or interruption first, so the dialog that follows belongs to
     * this link only. Then it asks the store to review the import.
     */
    private fun reviewExternalSubscription(source: String) {
        replacementInterrupted = false
        pendingSubscriptionReplacement = null
        // A null review gets a toast asking the user to finish the current action and reopen the
        // link; nothing is kept pending in that case.
        val review = SubscriptionStore.inspectExternalImport(applicationContext, source)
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
        // No confirmation needed, so the reviewed import is submitted at once with this review's
        // guard.
        submitReviewedSubscription(source, review)
    }

    /**
     * Called from the dialog's confirm button. The reference check drops a confirm whose review
     * has since been replaced or cancelled.
     */
    private fun confirmReplacement(pending: PendingSubscriptionReplacement) {
        if (pendingSubscriptionReplacement != pending) return
        // Clearing before submission closes the dialog whatever the submit result.
        pendingSubscriptionReplacement = null
        submitReviewedSubscription(pending.source, pending.review)
    }

    private fun submitReviewedSubscription(
        source: String,
        review: SubscriptionStore.ExternalImportReview,
    ) {
        // The review's guard travels with the link. A false result means the import did not start,
        // and only that case shows a toast here; progress and outcome arrive through
        // ProcessCanonicalSubscriptionImport.state, which SvobodaApp observes.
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

    /**
     * Entry point for handoff links from launch intents and from the account portal dialog.
     */
    private fun receiveAccountHandoff(url: String) {
        // In screenshot mode handoffs are ignored entirely, including the state resets below.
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
        // Only the Busy admission gets a toast here. SvobodaApp turns the runner's later state
        // changes into status text.
        if (admission == AccountHandoffRunner.Admission.Busy) {
            Toast.makeText(this, loadAppLanguage(this).text(
                "Finish the current import, then reopen the account.",
                "Дождитесь завершения импорта, затем снова откройте кабинет.",
            ), Toast.LENGTH_SHORT).show()
        }
    }

    private fun isScreenshotFixtureRequested(intent: Intent?): Boolean {
        // Requires the debuggable flag, so a non-debuggable build treats the extra as absent; a
        // null intent also yields false.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return debuggable &&
            intent?.getBooleanExtra(SCREENSHOT_FIXTURE_EXTRA, false) == true
    }

    /**
     * Not a data class, so == compares references. Each review creates a distinct instance, and
     * the identity checks in setContent and confirmReplacement rely on that.
     */
    private class PendingSubscriptionReplacement(
        val source: String,
        val review: SubscriptionStore.ExternalImportReview,
    )

}

/**
 * Returns the saved choice when the UI preferences hold exactly "ru" or "en". Anything else,
 * including no saved value, falls back to the device locale. Example: nothing saved with a
 * Russian-language locale gives Russian, while a German locale gives English.
 */
internal fun loadAppLanguage(context: Context): AppLanguage =
    when (context.getSharedPreferences("svoboda-ui", Context.MODE_PRIVATE).getString("language", null)) {
        "ru" -> AppLanguage.Russian
        "en" -> AppLanguage.English
        else -> if (Locale.getDefault().language.equals("ru", ignoreCase = true)) {
            AppLanguage.Russian
        } else {
            AppLanguage.English
        }
    }

/**
 * Writes the language code under the same file and key that loadAppLanguage reads. apply()
 * persists in the background, and LanguageSwitch has already updated the in-memory state before
 * calling this.
 */
private fun saveAppLanguage(context: Context, language: AppLanguage) {
    context.getSharedPreferences("svoboda-ui", Context.MODE_PRIVATE).edit().putString("language", language.code).apply()
}

// Maps a failed subscription import to a user-facing message.
// NotFound has its own message, separate from the TimedOut/Unavailable retry hints.
internal fun canonicalImportError(
    language: AppLanguage,
    failure: ProcessCanonicalSubscriptionImport.State.Failed,
): String = when (failure.problem) {
    CanonicalDownloadFailure.Problem.Gone -> language.text(
        "Subscription expired",
        "Подписка закончилась",
    )
    CanonicalDownloadFailure.Problem.NotFound -> language.text(
        "Subscription link not found. Check your access in your account.",
        "Ссылка подписки не найдена. Проверьте доступ в кабинете.",
    )
    // TimedOut and Unavailable share the pattern of a cause sentence plus a hint picked by
    // canRetry; the hint strings start with a space so the join reads correctly. Example: TimedOut
    // with canRetry true yields "The subscription server did not respond. Check your internet and
    // try again."
    CanonicalDownloadFailure.Problem.TimedOut,
    CanonicalDownloadFailure.Problem.Unavailable -> {
        val cause = if (failure.problem == CanonicalDownloadFailure.Problem.TimedOut) {
            language.text("The subscription server did not respond.", "Сервер подписок не ответил.")
        } else {
            language.text("Could not reach the subscription server.", "Не удалось связаться с сервером подписок.")
        }
        val hint = if (failure.canRetry) {
            language.text(" Check your internet and try again.", " Проверьте интернет и повторите попытку.")
        } else {
            language.text(" Open your account or contact support.", " Откройте кабинет или напишите в поддержку.")
        }
        cause + hint
    }
    CanonicalDownloadFailure.Problem.Unverified -> language.text(
        "Could not verify this subscription. Get a new link from your account or contact support.",
        "Не удалось проверить подписку. Получите новую ссылку в кабинете или напишите в поддержку.",
    )
}

/**
 * Root composable. It creates each shared state holder once, seeds it from the stores or fixtures,
 * and starts the background effects. It then passes the holders down to the content, and activity
 * callbacks arrive as lambdas.
 */
@Composable
private fun SvobodaApp(
    foregroundEpoch: Int = 0,
    onAccountHandoff: (String) -> Unit,
    confirmSubscriptionReplacement: (() -> Unit)? = null,
    cancelSubscriptionReplacement: () -> Unit = {},
    dismissReplacementInterruption: (() -> Unit)? = null,
    screenshotFixtureEnabled: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val diagnosticPilotActive = ProcessAndroidDiagnosticsPilot.active.collectAsState()
    // State for direct updates: whether a newer APK was found, whether a check is running, and the
    // elapsedRealtime of the last completed check, which checkDirectUpdate uses to space automatic
    // checks.
    val directUpdateAvailable = remember { mutableStateOf(false) }
    val checkingDirectUpdate = remember { mutableStateOf(false) }
    val lastDirectUpdateCheck = remember { mutableStateOf<Long?>(null) }
    // Built once per fixture flag. It also seeds importedNodes and selectedNodeId below, so in
    // fixture mode the first fixture node starts out selected.
    val fixtureNodes = remember(screenshotFixtureEnabled) {
        if (screenshotFixtureEnabled) screenshotFixtureNodes() else emptyList()
    }
    // Fixture mode uses English regardless of the saved language; otherwise the saved or
    // locale-derived language is read once for this flag value.
    val appLanguage = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) AppLanguage.English else loadAppLanguage(context),
        )
    }
    // Store-backed holders below are keyed on the fixture flag. When a new intent switches modes,
    // each holder is discarded and re-read from the store or the fixtures.
    val importedNodes = remember(screenshotFixtureEnabled) {
        mutableStateOf(if (screenshotFixtureEnabled) fixtureNodes else SubscriptionStore.loadNodes(context))
    }
    val adobovsProfile = remember(screenshotFixtureEnabled) {
        mutableStateOf(if (screenshotFixtureEnabled) null else SubscriptionStore.loadAdobovsProfile(context))
    }
    val selectedNodeId = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) fixtureNodes.firstOrNull()?.id
            else SubscriptionStore.selectedNodeId(context),
        )
    }
    // In fixture mode a placeholder address stands in as the source URL, which makes the refresh
    // button appear on the screen.
    val subscriptionSourceUrl = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) "https://subscriptions.example/sub/demo.txt"
            else SubscriptionStore.sourceUrl(context),
        )
    }
    // Text of the subscription link field; importOnClick clears it once a canonical submission is
    // accepted.
    val draftUrl = remember { mutableStateOf("") }
    val handoffState = ProcessAccountHandoff.state.collectAsState()
    val canonicalImport = ProcessCanonicalSubscriptionImport.state.collectAsState()
    // The last failed canonical import, set and cleared by the canonicalImport effect. While it is
    // non-null the screen shows the failure with retry or account actions instead of the plain
    // status text.
    val importRecovery = remember {
        mutableStateOf<ProcessCanonicalSubscriptionImport.State.Failed?>(null)
    }
    // Set by importOnClick when a non-canonical import starts, and passed to
    // refreshSavedSubscription as its refreshing flag.
    val isLocallyImporting = remember { mutableStateOf(false) }
    // Busy while a local import, an account handoff or a canonical import is running.
    val isImporting = remember {
        // derivedStateOf recomputes only when one of the three inputs changes, and readers
        // recompose only when the combined result flips.
        derivedStateOf {
            isLocallyImporting.value ||
                handoffState.value == AccountHandoffRunner.State.Receiving ||
                canonicalImport.value == ProcessCanonicalSubscriptionImport.State.Importing
        }
    }
    // Job of a running startup refresh, recorded by refreshSavedSubscription. Keeping it here lets
    // a manual refresh, a local import or a starting canonical import cancel it.
    val automaticRefreshJob = remember { mutableStateOf<Job?>(null) }
    // True while selectRoute's store write runs; refreshes, imports, connect and further
    // selections back off while it is set.
    val selectingRoute = remember { mutableStateOf(false) }
    // Starts false outside fixture mode and is handed to the store collector below. Route
    // selection, connect and the startup refresh wait until it is true.
    val selectionReady = remember(screenshotFixtureEnabled) {
        mutableStateOf(screenshotFixtureEnabled)
    }
    // Slot for the single tracked VPN restart. requestRouteRestart fills it and clears it when
    // that task ends, and a non-null value blocks refreshes, route selection and local imports.
    val restartTask = remember { mutableStateOf<Job?>(null) }
    // Set when the account button is tapped and passed to openAccountPortal; while true the button
    // is disabled and labelled "Opening...".
    val openingAccount = remember { mutableStateOf(false) }
    // The account-portal URL shown in the in-app dialog; the access section, the connection
    // controls and the import recovery button set it.
    val accountPortalUrl = remember { mutableStateOf<String?>(null) }
    // Fixture mode shows a fixed Disconnected status; otherwise this starts from the reconciled
    // stored status and is refreshed by the polling loop below.
    val vpnStatus = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) VpnStatus(
                VpnState.Disconnected,
                "Ready to connect.",
            )
            else readCurrentVpnStatus(context),
        )
    }
    val vpnSafetyPosture = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) VpnSafetyPosture(
                true,
                false,
                false,
            ) else VpnStatusStore.readSafetyPosture(context),
        )
    }
    // Unlike the holders above, this one is not keyed on the fixture flag, so its first value
    // stays until an action writes it. Outside fixture mode it starts with the store's storage
    // warning, or empty text.
    val statusText = remember {
        mutableStateOf(
            if (screenshotFixtureEnabled) "10 routes ready."
            else SubscriptionStore.storageWarning() ?: "",
        )
    }
    // rememberSaveable keeps this across activity recreation, which can happen while the permission
    // prompt is open, so the result still finds its pending value.
    val pendingConnectRequestId = rememberSaveable { mutableStateOf<Long?>(null) }
    // The launcher is registered during composition; the result is handed to onVpnPermissionResult
    // together with the pending value.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onVpnPermissionResult(context, pendingConnectRequestId, statusText, result)
    }
    // Recomputed on every recomposition from the current node list and the selected id.
    val primary = importedNodes.value.primaryNode(selectedNodeId.value)
    val primaryNodeId = primary?.id
    // The display sections split the imported nodes into external and Russia lists, and report
    // whether the subscription counts as paid.
    val displaySections = displayRouteSections(importedNodes.value)
    val externalRoutes = displaySections.external
    val russiaRoutes = displaySections.russia
    val bypass = displaySections.paid
    // Locked rows are added only once something is imported, so an empty list shows each section's
    // empty text instead. The paid flag is inverted: when the subscription is not paid, missing
    // routes read "Available in paid version", otherwise "Temporarily unavailable".
    val externalLockedRows = if (importedNodes.value.isEmpty()) {
        emptyList()
    } else {
        missingRouteRows(
            importedNodes.value,
            "EE",
            appLanguage.value.text("Estonia", "Эстония"),
            !bypass,
            appLanguage.value,
        )
    }
    val russiaLockedRows = if (importedNodes.value.isEmpty()) {
        emptyList()
    } else {
        missingRouteRows(
            importedNodes.value,
            "RU",
            appLanguage.value.text("Russia", "Россия"),
            !bypass,
            appLanguage.value,
        )
    }
    // Route selection buttons are enabled only when all of these hold: no connect, disconnect or
    // interruption is under way, no restart task exists, nothing is importing, no selection is
    // running, and the selection state is ready. selectRoute repeats most of these checks at tap
    // time against a live status read.
    val replaceAvailable = vpnStatus.value.state != VpnState.Connecting &&
        vpnStatus.value.state != VpnState.Disconnecting &&
        vpnStatus.value.state != VpnState.Interrupted &&
        restartTask.value == null &&
        !isImporting.value &&
        !selectingRoute.value &&
        selectionReady.value
    // Migration finishes on the IO dispatcher before the collector starts. collect then suspends
    // for as long as the effect lives, keeping the node, profile, selection, source URL and
    // readiness holders in step with store changes.
    LaunchedEffect(screenshotFixtureEnabled) {
        if (screenshotFixtureEnabled) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            migrateSelectionOnStart(context)
        }
        // Reload the saved subscription every time the store reports a change.
        SubscriptionStore.changes.collect(
            UiSnapshotCollector(context, importedNodes, adobovsProfile, selectedNodeId, subscriptionSourceUrl, selectionReady),
        )
    }
    // Also keyed on the VPN state, so each state change, such as reaching Connected, retries an
    // automatic check. checkDirectUpdate drops calls inside its interval and automatic calls
    // without a VPN network.
    LaunchedEffect(foregroundEpoch, screenshotFixtureEnabled, vpnStatus.value.state) {
        if (!screenshotFixtureEnabled && foregroundEpoch > 0) {
            checkDirectUpdate(
                context,
                checkingDirectUpdate,
                lastDirectUpdateCheck,
                appLanguage,
                directUpdateAvailable,
                false,
            )
        }
    }
    // Starts once the activity is in the foreground and the selection is ready. A change of any
    // key cancels this coroutine, and with it the refresh job that refreshSavedSubscription
    // recorded.
    LaunchedEffect(foregroundEpoch, screenshotFixtureEnabled, selectionReady.value) {
        if (!screenshotFixtureEnabled && foregroundEpoch > 0 && selectionReady.value) {
            refreshSavedSubscription(
                context,
                subscriptionSourceUrl,
                isImporting,
                selectingRoute,
                restartTask,
                statusText,
                automaticRefreshJob,
                isLocallyImporting,
                vpnStatus,
                scope,
                appLanguage,
                true,
            )
        }
    }
    // Poll the VPN service state once a second.
    LaunchedEffect(screenshotFixtureEnabled) {
        // The flag is fixed inside the effect, so outside fixture mode the loop runs until the
        // effect is cancelled, and in fixture mode it does not run at all. Each pass may write a
        // reconciled status back to the store through readCurrentVpnStatus.
        while (!screenshotFixtureEnabled) {
            vpnStatus.value = readCurrentVpnStatus(context)
            vpnSafetyPosture.value = VpnStatusStore.readSafetyPosture(context)
            // The selection is re-read from the store too, so the screen follows the stored
            // selection within a second of a store write.
            selectedNodeId.value = SubscriptionStore.selectedNodeId(context)
            delay(1_000L)
        }
    }
    // Runs on each handoff state change. Idle leaves the current status text; every other state
    // overwrites it with a progress, result or failure message.
    LaunchedEffect(handoffState.value) {
        if (screenshotFixtureEnabled) return@LaunchedEffect
        val message = when (val handoff = handoffState.value) {
            AccountHandoffRunner.State.Idle -> null
            AccountHandoffRunner.State.Receiving -> appLanguage.value.text(
                "Receiving account access...",
                "Получаем доступ из кабинета...",
            )
            is AccountHandoffRunner.State.Imported ->
                appLanguage.value.text(
                    "Account access imported: ${handoff.routes} routes.",
                    "Доступ из кабинета импортирован. Маршрутов: ${handoff.routes}.",
                )
            AccountHandoffRunner.State.Failed -> appLanguage.value.text(
                "Could not finish importing access. Reopen the account for a new link.",
                "Не удалось завершить импорт доступа. Откройте кабинет для получения новой ссылки.",
            )
            AccountHandoffRunner.State.Interrupted -> appLanguage.value.text(
                "The import was interrupted. Check your saved access or reopen the account for a new link.",
                "Импорт прервался. Проверьте сохранённый доступ или откройте кабинет для получения новой ссылки.",
            )
        }
        if (message != null) {
            statusText.value = message
        }
    }
    // Keyed on the language as well, so switching language rewrites the current import status or
    // error in the new language.
    LaunchedEffect(canonicalImport.value, appLanguage.value) {
        if (screenshotFixtureEnabled) return@LaunchedEffect
        when (val value = canonicalImport.value) {
            ProcessCanonicalSubscriptionImport.State.Idle -> Unit
            ProcessCanonicalSubscriptionImport.State.Importing -> {
                // A starting canonical import cancels a running startup refresh and clears the
                // previous failure, which hides its recovery buttons.
                automaticRefreshJob.value?.cancel()
                importRecovery.value = null
                statusText.value = appLanguage.value.text("Importing subscription…", "Импортируем подписку…")
            }
            is ProcessCanonicalSubscriptionImport.State.Imported -> {
                importRecovery.value = null
                statusText.value = appLanguage.value.text(
                    "Imported ${value.routes} routes.",
                    "Импортировано маршрутов: ${value.routes}.",
                )
            }
            is ProcessCanonicalSubscriptionImport.State.Failed -> {
                // Storing the failure makes the screen show canonicalImportError with retry or
                // account actions. statusText gets the same text, but the plain status line is
                // hidden while a failure is stored.
                importRecovery.value = value
                statusText.value = canonicalImportError(appLanguage.value, value)
            }
        }
    }
    // SvobodaAppContent places the screen inside a Surface and layers the account portal and
    // replacement dialogs above it.
    MaterialTheme {
        SvobodaAppContent(
            confirmSubscriptionReplacement,
            cancelSubscriptionReplacement,
            dismissReplacementInterruption,
            context,
            appLanguage,
            accountPortalUrl,
            onAccountHandoff,
        ) {
          svobodaAppContent(
            screenshotFixtureEnabled,
            externalRoutes,
            externalLockedRows,
            primaryNodeId,
            replaceAvailable,
            context,
            selectionReady,
            importedNodes,
            selectedNodeId,
            vpnStatus,
            scope,
            russiaRoutes,
            russiaLockedRows,
            appLanguage,
            adobovsProfile,
            vpnSafetyPosture,
            pendingConnectRequestId,
            vpnPermissionLauncher,
            restartTask,
            isImporting,
            selectingRoute,
            statusText,
            accountPortalUrl,
            diagnosticPilotActive,
            importRecovery,
            directUpdateAvailable,
            subscriptionSourceUrl,
            draftUrl,
            automaticRefreshJob,
            isLocallyImporting,
            checkingDirectUpdate,
            lastDirectUpdateCheck,
            openingAccount,
          )
        }
    }
}

/**
 * Upper bound on the 500 ms polls that a startup refresh makes while the VPN is connecting or
 * disconnecting, before it tries to commit the downloaded profile.
 */
private const val MaxStartupRefreshStateWaitIterations = 60

/**
 * States in which a VPN transition is under way. A refresh neither starts nor commits while the
 * reconciled status is in one of them.
 */
private val OperationalVpnStates = setOf(
    VpnState.Connecting,
    VpnState.Disconnecting,
)

/**
 * Downloads the saved subscription again and hands it to SubscriptionStore. With
 * startupAutoRefresh it is a silent, store-claimed run that cannot restart the VPN. Otherwise it
 * is a user refresh: it holds a profile write fence, reports outcomes in statusMessageState, and
 * after success restarts a tunnel that was up, through vpnActionScope.
 */
internal suspend fun refreshSavedSubscription(
    context: Context,
    savedSourceUrlState: MutableState<String?>,
    importingState: State<Boolean>,
    routeChangePendingState: MutableState<Boolean>,
    activeRequestState: MutableState<Job?>,
    statusMessageState: MutableState<String>,
    subscriptionRefreshJobState: MutableState<Job?>,
    subscriptionRefreshingState: MutableState<Boolean>,
    vpnStatusState: MutableState<VpnStatus>,
    vpnActionScope: CoroutineScope,
    languageState: MutableState<AppLanguage>,
    startupAutoRefresh: Boolean,
) {
    // The gate uses a live status read rather than the polled state, so a transition that began
    // within the last second also defers the refresh.
    val sourceUrl = savedSourceUrlState.value
    val currentVpnState = readCurrentVpnStatus(context).state
    if (sourceUrl == null ||
        importingState.value ||
        routeChangePendingState.value ||
        activeRequestState.value != null ||
        currentVpnState in OperationalVpnStates
    ) {
        // A startup run defers silently; the next foreground epoch or readiness change calls it
        // again.
        if (!startupAutoRefresh) {
            statusMessageState.value = "Refresh deferred. Finish the current action, then try again."
        }
        return
    }
    // A user refresh takes the general profile write fence, which also serves as its ticket, while
    // a startup run takes a refresh ticket. If either call returns null, the function ends quietly
    // with no message and no state touched.
    val writeFence = if (startupAutoRefresh) null else SubscriptionStore.beginProfileWrite()
    val refreshTicket: SubscriptionWriteFence.Ticket = if (startupAutoRefresh) {
        SubscriptionStore.beginProfileRefresh()
    } else {
        writeFence
    } ?: return

    // A user refresh supersedes a running startup refresh by cancelling its recorded job.
    if (!startupAutoRefresh) {
        subscriptionRefreshJobState.value?.cancel()
    }
    // The coroutine's own Job. The !! requires the caller to run inside a coroutine that has one,
    // as the LaunchedEffect does; ensureActive and stillCurrent below check this job.
    val refreshJob = coroutineContext[Job]!!
    // Only startup runs are recorded, so other actions can cancel them; a user refresh instead
    // marks subscriptionRefreshingState busy until finally.
    if (startupAutoRefresh) {
        subscriptionRefreshJobState.value = refreshJob
    } else {
        subscriptionRefreshingState.value = true
    }
    // Snapshot of the connection intent taken before any network work. Later checks with
    // isConnectionIntentCurrent detect a connect or disconnect request made in the meantime.
    val intentVersion = SvobodaVpnService.connectionIntentSnapshot()
    // Always false for a startup run, which makes shouldRestart false below. A user refresh
    // records whether the tunnel was Connected or Interrupted when it began.
    val wasConnected = !startupAutoRefresh && currentVpnState in setOf(
        VpnState.Connected,
        VpnState.Interrupted,
    )
    if (!startupAutoRefresh) statusMessageState.value = "Refreshing subscription..."
    try {
        val snapshot = withContext(Dispatchers.IO) {
            // A startup run first claims the refresh in the store using wall-clock time. A refused
            // claim returns null, which ends the run without a message.
            if (startupAutoRefresh && !SubscriptionStore.claimStartupRefresh(
                    context = context,
                    sourceUrl = sourceUrl,
                    nowMillis = System.currentTimeMillis(),
                )
            ) {
                return@withContext null
            }
            // The saved manifest policy supplies the minimum manifest revision, the content floor
            // and the known origins. A saved revision forces a signed manifest even when the URL
            // alone would not require one.
            val manifestPolicy = SubscriptionStore.savedManifestPolicy(context, sourceUrl)
            val expectedManifestRevision = manifestPolicy.revision
            val previousManifestFloor = manifestPolicy.contentFloor
            val signedBootstrap =
                expectedManifestRevision != null ||
                    SubscriptionImportParser.requiresSignedBootstrap(sourceUrl)
            // checkCancellation lets the loader stop the download by throwing
            // CancellationException from ensureActive once this job is cancelled.
            val candidates = SubscriptionImportParser.loadInputCandidatesWithOrigins(
                input = sourceUrl,
                requireSignedManifest = signedBootstrap,
                knownOrigins = manifestPolicy.origins,
                manifestVerifier = TransportManifestTrust.verifier(context),
                minimumManifestRevision = expectedManifestRevision,
                minimumManifestContentFloor = previousManifestFloor,
                clientMetadata = { url -> SubscriptionClientMetadata.headerFor(context, url) },
                checkCancellation = {
                    refreshJob.ensureActive()
                },
            )
            // Parsing applies the same verifier, minimum revision, content floor and signature
            // requirement as loading did.
            val profile = SubscriptionImportParser.parseAccessProfileCandidates(
                bodies = candidates,
                manifestVerifier = TransportManifestTrust.verifier(context),
                minimumManifestRevision = expectedManifestRevision,
                minimumManifestContentFloor = previousManifestFloor,
                requireSignedManifest = signedBootstrap,
            )
            // Only a route subscription is accepted, and when a signed manifest was required it
            // must carry a revision. The thrown exception falls into the generic catch below,
            // which for a user refresh shows the generic failure message.
            if (profile !is ImportedAccessProfile.SvobodaRoutes ||
                (signedBootstrap && profile.manifestRevision == null)
            ) {
                throw IllegalArgumentException("The saved source did not return a valid route subscription.")
            }
            if (startupAutoRefresh) {
                // Wait up to 30 s for a pending connect or disconnect to settle.
                var waitIterations = 0
                // The loop also ends as soon as the job is cancelled or the state leaves the
                // transition set. Reaching the limit does not force a commit, because stillCurrent
                // below rejects a state that is still in transition.
                while (refreshJob.isActive &&
                    waitIterations < MaxStartupRefreshStateWaitIterations &&
                    readCurrentVpnStatus(context).state in OperationalVpnStates
                ) {
                    delay(500L)
                    waitIterations++
                }
            }
            // acceptRefresh receives stillCurrent for the commit decision. That check is false
            // when the job was cancelled, when a user refresh sees a changed connection intent, or
            // when a transition is running. A false result becomes null and is reported as
            // deferred.
            if (!SubscriptionStore.acceptRefresh(
                    context = context,
                    ticket = refreshTicket,
                    sourceUrl = sourceUrl,
                    profile = profile,
                    stillCurrent = {
                        refreshJob.isActive &&
                            (startupAutoRefresh ||
                                SvobodaVpnService.isConnectionIntentCurrent(intentVersion)) &&
                            readCurrentVpnStatus(context).state !in OperationalVpnStates
                    },
                )
            ) {
                return@withContext null
            }
            // The fresh UI snapshot is read on the IO dispatcher as well and becomes the result of
            // the block.
            SubscriptionStore.uiSnapshot(context)
        } ?: run {
            // Covers both a refused startup claim and a rejected commit; only a user refresh gets
            // the deferred message.
            if (!startupAutoRefresh) {
                statusMessageState.value = "Refresh deferred because the connection or subscription changed."
            }
            return
        }
        // Title of the route to restart, falling back to the literal "route" when the snapshot has
        // no primary node.
        val preferredNode = snapshot.nodes.primaryNode(snapshot.selectedId)
        val routeTitle = preferredNode?.title ?: "route"

        // A restart needs all four conditions: the tunnel was up when a user refresh began, no
        // restart task is running, no connect or disconnect request arrived since the snapshot,
        // and the tunnel is still Connected or Interrupted now.
        val shouldRestart = wasConnected &&
            activeRequestState.value == null &&
            SvobodaVpnService.isConnectionIntentCurrent(intentVersion) &&
            readCurrentVpnStatus(context).state in setOf(
                VpnState.Connected,
                VpnState.Interrupted,
            )

        if (shouldRestart) {
            // The store is written first and then copied into UI state, the same order the polling
            // loop relies on.
            VpnStatusStore.write(context, VpnState.Connecting, "Restarting $routeTitle...")
            vpnStatusState.value = readCurrentVpnStatus(context)
            // Launched in vpnActionScope rather than this coroutine, so cancelling the refresh
            // does not cancel the restart; the restart task sets its own success or failure text.
            requestRouteRestart(
                scope = vpnActionScope,
                restartTask = activeRequestState,
                context = context,
                vpnStatus = vpnStatusState,
                statusText = statusMessageState,
                title = routeTitle,
                expectedIntent = intentVersion,
                successText = "Subscription refreshed. VPN reconnected.",
                failureText = "Subscription refreshed, but VPN restart failed.",
            )
        } else if (!startupAutoRefresh) {
            statusMessageState.value = "Refreshed ${snapshot.nodes.size} routes."
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is reported for a user refresh and then rethrown so the coroutine ends as
        // cancelled. This catch must stay ahead of the Exception catch, because
        // CancellationException is itself an Exception and would otherwise be swallowed.
        if (!startupAutoRefresh) {
            statusMessageState.value = "Subscription refresh cancelled."
        }
        throw cancelled
    } catch (error: CanonicalDownloadFailure) {
        // Download failures from the canonical loader map NotFound and Gone to account hints; any
        // other problem gets the saved-access message in the current language.
        if (!startupAutoRefresh) statusMessageState.value =
            when (error.problem) {
                CanonicalDownloadFailure.Problem.NotFound ->
                    languageState.value.text(
                        "Subscription link not found. Check your access in your account.",
                        "Ссылка подписки не найдена. Проверьте доступ в кабинете.",
                    )
                CanonicalDownloadFailure.Problem.Gone ->
                    languageState.value.text(
                        "Subscription expired. Open your account to renew.",
                        "Подписка закончилась. Для продления откройте кабинет.",
                    )
                else -> languageState.value.text(
                    "Subscription refresh failed. Saved access remains available.",
                    "Не удалось обновить подписку. Сохранённый доступ остался в приложении.",
                )
            }
    } catch (error: Exception) {
        if (!startupAutoRefresh) statusMessageState.value = "Subscription refresh failed. Saved access remains available."
    } finally {
        // Runs on every exit, including the early returns inside try. The startup job slot is
        // cleared only if it still holds this job, so a newer run's job is kept. A user refresh
        // releases its write fence and busy flag.
        if (startupAutoRefresh) {
            if (subscriptionRefreshJobState.value === refreshJob) {
                subscriptionRefreshJobState.value = null
            }
        } else {
            writeFence?.let(SubscriptionStore::finishProfileWrite)
            subscriptionRefreshingState.value = false
        }
    }
}

/**
 * Checks for a direct APK update. Automatic checks run at most every six hours and only
 * through the app's own VPN network; a user-initiated check may also run without the VPN,
 * but only while it is fully disconnected.
 */
internal suspend fun checkDirectUpdate(
    context: Context,
    checking: MutableState<Boolean>,
    lastCheckedAt: MutableState<Long?>,
    language: MutableState<AppLanguage>,
    updateAvailable: MutableState<Boolean>,
    userInitiated: Boolean,
) {
    // A running check makes later calls return at once, so checks cannot overlap.
    if (checking.value) return
    // elapsedRealtime is monotonic, so wall-clock changes do not shift the interval. Example: an
    // automatic call arriving one millisecond before the interval has passed since the last
    // completed check returns without doing anything.
    val now = SystemClock.elapsedRealtime()
    val lastChecked = lastCheckedAt.value
    // Six hours between automatic checks.
    if (!userInitiated && lastChecked != null && now - lastChecked < DirectAppUpdates.AUTOMATIC_CHECK_INTERVAL_MILLIS) return
    // A network is looked up only in the Connected state. In every other state, and when the
    // lookup finds none, network stays null.
    val vpnState = readCurrentVpnStatus(context).state
    val network: Network? = if (vpnState == VpnState.Connected) {
        AndroidTunnelHealthProbe(context).ownedVpnNetwork()
    } else {
        null
    }
    if (network == null) {
        // Without a network, an automatic check stops here silently. A user check continues only
        // when the state is Disconnected or Failed and no system VPN is active. && binds tighter
        // than ||, so an active system VPN alone is enough to refuse with the toast.
        if (!userInitiated) return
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
        // isAvailable answers true, false or null. Null leaves lastCheckedAt and updateAvailable
        // unchanged, so the next automatic trigger is not held back by this attempt.
        val available = DirectAppUpdates.isAvailable(BuildConfig.VERSION_CODE, network)
        if (available != null) {
            lastCheckedAt.value = SystemClock.elapsedRealtime()
            updateAvailable.value = available
        }
        // Only user checks get feedback: false shows "No newer version", null shows a failed
        // check, and true shows no toast because the update card appears instead.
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
        // Reset in finally so an exception from isAvailable cannot leave later checks blocked.
        checking.value = false
    }
}

/**
 * Opens the fixed APK download address with ACTION_VIEW. If no installed app can view it, a long
 * toast tells the user to open the site in a browser.
 */
internal fun openDirectUpdate(context: Context, language: MutableState<AppLanguage>) {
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

/**
 * Cancels the tracked job and empties its slot before writing Disconnecting, then copies the store
 * into state and asks the service to stop. Because the slot is emptied first, a cancelled restart
 * task's finally finds a different value and leaves the slot alone.
 */
internal fun stopConnection(
    context: Context,
    vpnJob: MutableState<Job?>,
    vpnStatus: MutableState<VpnStatus>,
    statusMessage: MutableState<String>,
) {
    vpnJob.value?.cancel()
    vpnJob.value = null
    VpnStatusStore.write(context, VpnState.Disconnecting, "Stopping VPN tunnel...")
    vpnStatus.value = VpnStatusStore.read(context)
    SvobodaVpnService.stop(context)
    statusMessage.value = ""
}

/**
 * Draws the screen and layers up to two dialogs above it: the account portal, and either the
 * replace confirmation or the interruption notice.
 */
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
    Surface(modifier = Modifier.fillMaxSize()) {
        screen()
    }
    // pendingHandoff is SvobodaApp's account portal URL state. A non-null value opens the portal
    // dialog, and dismissing the dialog clears it.
    val handoffUrl = pendingHandoff.value
    if (handoffUrl != null) {
        // A handoff URL coming out of the portal closes the dialog first and then goes to the
        // activity's receiveAccountHandoff.
        AccountPortalDialog(
            handoffUrl,
            AccountPortal.clientChannel(context.packageName),
            language.value.code,
            { url -> finishDeletionHandoff(onOpenHandoff, pendingHandoff, url) },
            { pendingHandoff.value = null },
        )
    }
    // The confirmation takes precedence when both values are present. The activity clears the
    // interruption flag before it records a new review, so the two normally do not coincide.
    if (onConfirmReplace != null) {
        AlertDialog(
            onDismissRequest = onDismissReplace,
            confirmButton = { ReplaceAccessButton(onConfirmReplace, language) },
            dismissButton = { DialogCancelButton(onDismissReplace, language) },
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
            confirmButton = { DialogOkButton(onDismissInterrupted, language) },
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

/**
 * Click handler for the import button. Canonical links are submitted to the process-wide importer;
 * any other text starts a local import in the screen scope under a profile write generation.
 */
private fun importOnClick(
    context: Context,
    scope: CoroutineScope,
    importing: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    linkText: MutableState<String>,
    automaticRefreshJob: MutableState<Job?>,
    importingState: MutableState<Boolean>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    appLanguage: MutableState<AppLanguage>,
    statusMessage: MutableState<String>
) {
    // Bails out while an import, a route selection or another tracked job is running. The button's
    // enabled state checks only importing, so this also stops clicks during a route selection.
    if (importing.value || selectingRoute.value || activeJob.value != null) return
    // The raw text is kept for the local import, while the canonical check uses the trimmed text.
    val link = linkText.value
    // Canonical links go through the process-wide importer; anything else is imported here.
    val canonical = CanonicalSubscriptionLink.parse(link.trim())
    if (canonical != null) {
        // An accepted submission clears the field; a refused one leaves the text in place so the
        // user can try again.
        if (ProcessCanonicalSubscriptionImport.submit(context, canonical)) {
            linkText.value = ""
        }
        return
    }
    // A null generation means nothing starts and no UI state is touched. The generation is handed
    // to subscriptionImportAction with the link.
    val generation = SubscriptionStore.beginProfileWrite() ?: return
    // Cancels a running startup refresh and sets the busy flag before launching, so the field and
    // buttons disable on this same click. The old failure is cleared, which hides its recovery
    // block.
    automaticRefreshJob.value?.cancel()
    importingState.value = true
    failedState.value = null
    statusMessage.value = appLanguage.value.text(
        "Importing subscription…",
        "Импортируем подписку…"
    )
    // UNDISPATCHED runs subscriptionImportAction on the click's thread up to its first suspension,
    // before this function returns.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        subscriptionImportAction(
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

/**
 * Launches the saved-subscription refresh for the refresh button in the screen scope; unlike
 * importOnClick it performs no busy checks of its own before launching.
 */
private fun refreshOnClick(
    scope: CoroutineScope,
    context: Context,
    subscriptionSourceUrl: MutableState<String?>,
    importing: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    statusMessage: MutableState<String>,
    automaticRefreshJob: MutableState<Job?>,
    importingState: MutableState<Boolean>,
    currentState: MutableState<VpnStatus>,
    appLanguage: MutableState<AppLanguage>
) {
    // Uses the default start, and the same scope is also passed into savedSubscriptionRefresh.
    scope.launch {
        savedSubscriptionRefresh(
            context,
            subscriptionSourceUrl,
            importing,
            selectingRoute,
            activeJob,
            statusMessage,
            automaticRefreshJob,
            importingState,
            currentState,
            scope,
            appLanguage
        )
    }
}

// Link field, import button and, when subscriptionSourceUrl is not blank, a refresh button.
@Composable
private fun ColumnScope.sectionCardContent(
    context: Context,
    scope: CoroutineScope,
    currentState: MutableState<VpnStatus>,
    selectingRoute: MutableState<Boolean>,
    activeJob: MutableState<Job?>,
    subscriptionSourceUrl: MutableState<String?>,
    automaticRefreshJob: MutableState<Job?>,
    linkText: MutableState<String>,
    importing: State<Boolean>,
    importingState: MutableState<Boolean>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    appLanguage: MutableState<AppLanguage>,
    statusMessage: MutableState<String>
) {
    // Disabled while any import runs, so the text cannot change under a running import.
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

    // Enabled only for non-blank text while nothing imports; importOnClick adds the selection and
    // restart checks at tap time.
    Button(
        onClick = {
            importOnClick(
                context,
                scope,
                importing,
                selectingRoute,
                activeJob,
                linkText,
                automaticRefreshJob,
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

    // The refresh button appears only when subscriptionSourceUrl is non-null and not blank.
    if (!subscriptionSourceUrl.value.isNullOrBlank()) {
        // Shares the combined busy flag with the import button, so during any import it is
        // disabled and labelled "Refreshing...".
        TextButton(
            onClick = {
                refreshOnClick(
                    scope,
                    context,
                    subscriptionSourceUrl,
                    importing,
                    selectingRoute,
                    activeJob,
                    statusMessage,
                    automaticRefreshJob,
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

/**
 * Access card: an optional metadata switch and update-check button, the account portal button, and
 * a support mail button. When storeBuild is true, the first two are left out.
 */
@Composable
private fun ColumnScope.SubscriptionSection(
    storeBuild: Boolean,
    scope: CoroutineScope,
    context: Context,
    language: MutableState<AppLanguage>,
    accountToken: MutableState<String?>,
    updateButtonHidden: MutableState<Boolean>,
    checkingForUpdates: MutableState<Boolean>,
    lastUpdateCheck: MutableState<Long?>,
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
    // directUpdateCheck receives updateButtonHidden so it can hide this button. The button is
    // disabled while a check runs, so checks never overlap.
    if (!storeBuild && !updateButtonHidden.value) {
        TextButton(
            onClick = {
                scope.launch {
                    directUpdateCheck(context, checkingForUpdates, lastUpdateCheck, language, updateButtonHidden)
                }
            },
            enabled = !checkingForUpdates.value
        ) {
            Text(language.value.text("Check for updates", "Проверить обновления"))
        }
    }
    // openingAccount is set before the launch, so a second tap finds the button already disabled;
    // the token is read from accountToken at tap time. The button also stays disabled while
    // anything is busy or a managed profile is stored.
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
        // The label depends on this package's client channel: the android-direct channel reads
        // "Account and payment", and any other channel reads "Open account".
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
    // Opens a mail composer through ACTION_SENDTO with a fixed support address.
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
    // rememberSaveable keeps the details toggle open or closed across activity recreation.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    SectionCard(language.text("Connection", "Соединение")) {
        StatusBadgeRow(status, language)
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
        // The permission hint depends on the exact stored message text; any other wording falls
        // through to the generic failure line below.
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
            // The failure wording follows lockdown: with lockdown on, Android blocks traffic
            // outside the VPN; without it, traffic may go out directly.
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
        // The caller's controls sit between the hints and the details toggle.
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
            val context = LocalContext.current
            // Opens the system VPN settings screen through its intent action name.
            TextButton(onClick = { context.startActivity(Intent("android.settings.VPN_SETTINGS")) }) {
                Text(language.text("Open Android VPN settings", "Настройки VPN в Android"))
            }
        }
    }
}

/**
 * Checks in order, so the first match wins. Example: a checked posture with both alwaysOn and
 * lockdownEnabled true reads "direct fallback blocked"; an unchecked posture reads "Check in
 * Android VPN settings" whatever its other flags say.
 */
private fun VpnSafetyPosture.displayTitle(language: AppLanguage): String = when {
    !checked -> language.text("Check in Android VPN settings", "Проверьте в настройках VPN Android")
    lockdownEnabled -> language.text("Always-on · direct fallback blocked", "Always-on · прямой выход заблокирован")
    alwaysOn -> language.text("Always-on · direct fallback allowed", "Always-on · прямой выход разрешён")
    else -> language.text("Manual · direct fallback allowed", "Вручную · прямой выход разрешён")
}

@Composable
private fun StatusBadgeRow(
    status: VpnStatus,
    language: AppLanguage,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        StatusDot(status.state)
        Text(
            text = language.text("Status", "Статус"),
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(modifier = Modifier.weight(1f))
        // As an expression, this when must cover every VpnState, so adding a state fails to
        // compile until it has a label here and a colour in tint.
        val label = when (status.state) {
            VpnState.Disconnected -> language.text("Disconnected", "Отключено")
            VpnState.Connecting -> language.text("Connecting", "Подключаем")
            VpnState.Connected -> language.text("Connected", "Подключено")
            VpnState.Disconnecting -> language.text("Disconnecting", "Отключаем")
            VpnState.Interrupted -> language.text("Interrupted", "Соединение прервано")
            VpnState.Failed -> language.text("Failed", "Не удалось подключиться")
        }
        Text(
            text = label,
            color = status.state.tint(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun StatusRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label)
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value,
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // The spacer sits outside the Row, so consecutive status rows get 8 dp between them.
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
private fun StatusDot(state: VpnState) {
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(state.tint())
    )
}

/**
 * Connecting, Disconnecting and Interrupted share one in-progress colour; the same mapping colours
 * both the status dot and the badge label.
 */
@Composable
private fun VpnState.tint(): Color {
    return when (this) {
        VpnState.Connected -> Color(0xFF188038)
        VpnState.Connecting -> Color(0xFFB26A00)
        VpnState.Disconnecting -> Color(0xFFB26A00)
        VpnState.Interrupted -> Color(0xFFB26A00)
        VpnState.Failed -> Color(0xFFD93025)
        VpnState.Disconnected -> Color(0xFF7A7A7A)
    }
}

/**
 * Replaces both route lists when a managed profile is stored. It shows the two passed strings and
 * fixed usage advice, and offers no route selection.
 */
@Composable
private fun ManagedProfileSection(
    language: AppLanguage,
    locationName: String,
    countryCode: String,
) {
    SectionCard(title = language.text("Russia route", "Маршрут в Россию")) {
        Text(
            text = "$locationName · $countryCode",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = language.text(
                "Connect for a Russian task, finish it, then disconnect. Non-Russian traffic stays direct in the default mode.",
                "Подключитесь для задачи в России, завершите её и отключитесь. Остальной трафик в обычном режиме идёт напрямую."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun RouteList(
    language: AppLanguage,
    title: String,
    emptyText: String,
    nodes: List<ImportedVlessNode>,
    lockedRoutes: List<LockedRoute> = emptyList(),
    currentNodeId: String?,
    selectionEnabled: Boolean = true,
    onSelect: (ImportedVlessNode) -> Unit,
) {
    SectionCard(title) {
        // The empty text appears only when there are neither nodes nor locked rows.
        if (nodes.isEmpty() && lockedRoutes.isEmpty()) {
            Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Nodes are grouped by failover code, then route code, keeping first-seen order.
            val routeGroups = nodes.groupBy { node -> node.failoverNodeCode ?: node.routeCode ?: "OTHER" }
            // Each group gets a heading from routeGroupTitle, using the language's text function
            // remembered per language. A node with neither a failover code nor a route code falls
            // into the OTHER group.
            routeGroups.forEach { (code, groupNodes) ->
                val groupTitle = routeGroupTitle(code, groupNodes, remember(language) { language::text })
                Text(groupTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                groupNodes.forEach { node ->
                    val selected = node.id == currentNodeId
                    // Remembered per handler and node, so each button keeps a stable click lambda
                    // across recompositions.
                    Button(
                        onClick = remember(onSelect, node) { { onSelect(node) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectionEnabled,
                    ) {
                        Text((if (selected) language.text("Selected · ", "Выбран · ") else "") + node.transportLabel)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Locked rows follow all groups as disabled buttons with a no-op click, each with its
            // reason line beneath.
            lockedRoutes.forEach { route ->
                Button(onClick = remember { {} }, modifier = Modifier.fillMaxWidth(), enabled = false) {
                    Text(route.title)
                }
                Text(route.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

private fun readEnabled(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRunning(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeadlineMs(state: MutableState<Long?>): Long? =
    state.value

internal fun readLanguage(state: MutableState<AppLanguage>): AppLanguage =
    state.value

private fun readNodes(state: MutableState<List<ImportedVlessNode>>): List<ImportedVlessNode> =
    state.value

private fun readProfile(state: MutableState<AdobovsProfile>): AdobovsProfile =
    state.value

private fun readSelectedNodeId(state: MutableState<String>): String =
    state.value

private fun readSubscriptionUrl(state: MutableState<String>): String =
    state.value

private fun readConfigText(state: MutableState<String>): String =
    state.value

private fun readImportFailure(
    state: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
): ProcessCanonicalSubscriptionImport.State.Failed? =
    state.value

private fun readImporting(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeImporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readImportJob(state: MutableState<Job?>): Job? =
    state.value

private fun readSelectingRoute(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeSelectingRoute(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReady(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRestartTask(state: MutableState<Job?>): Job? =
    state.value

private fun readConnecting(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeConnecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRouteTitle(state: MutableState<String>): String =
    state.value

private fun readVpnStatus(state: MutableState<VpnStatus>): VpnStatus =
    state.value

private fun readSafetyPosture(state: MutableState<VpnSafetyPosture>): VpnSafetyPosture =
    state.value

private fun readStatusText(state: MutableState<String>): String =
    state.value

private fun readPendingConnectRequestId(state: MutableState<Long?>): Long? =
    state.value

// Result of the system VPN permission prompt.
private fun onVpnPermissionResult(
    context: Context,
    pendingConnectRequestId: MutableState<Long?>,
    statusText: MutableState<String>,
    result: ActivityResult,
) {
    // Read and cleared before either branch, so one prompt result consumes the pending value once.
    // It holds the elapsedRealtime stamp that startConnection stored, and is null if no such stamp
    // was pending.
    val requestId = pendingConnectRequestId.value
    pendingConnectRequestId.value = null
    if (result.resultCode == Activity.RESULT_OK) {
        // Permission granted: the store moves to Connecting and the service starts with the stamp
        // as its request id.
        VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN tunnel...")
        SvobodaVpnService.startDirect(context, requestId)
        statusText.value = ""
    } else {
        statusText.value = ""
        // Any result code other than RESULT_OK, including a dismissed prompt, lands here, and the
        // store records a permission failure.
        VpnStatusStore.writePermissionFailure(context)
        if (requestId != null) {
            // When a startup diagnostic session collects journeys, a Connect run for this request
            // id is opened and finished at once, so the denied attempt appears in its record.
            val session = StartupDiagnosticCapture.session
            if (session != null && session.collectJourneys) {
                StartupDiagnosticCapture.finishRun(
                    StartupDiagnosticCapture.startRun(requestId, WireJourneyKind.Connect),
                    false,
                    true,
                )
            }
        }
    }
}

/**
 * Starts one tracked restart task in scope and records it in restartTask. Callers check that slot
 * to block other actions until the task ends.
 */
private fun requestRouteRestart(
    scope: CoroutineScope,
    restartTask: MutableState<Job?>,
    context: android.content.Context,
    vpnStatus: MutableState<VpnStatus>,
    statusText: MutableState<String>,
    title: String,
    expectedIntent: Long,
    successText: String,
    failureText: String,
) {
    // The previous restart is cancelled before the new one starts, so at most one restart is
    // tracked.
    restartTask.value?.cancel()
    // The LAZY start lets the job be stored in restartTask before it runs. Started eagerly, a task
    // that finished before the assignment would see another value in finally, and its finished job
    // would then stay in the slot.
    val task = scope.launch(start = CoroutineStart.LAZY) {
        try {
            // The title and the expected intent go to the service, and the boolean result picks
            // the success or failure text; the status is re-read afterwards.
            val restarted = SvobodaVpnService.restartDirect(context, title, expectedIntent)
            vpnStatus.value = readCurrentVpnStatus(context)
            statusText.value = if (restarted) successText else failureText
        } finally {
            // Only clear the slot if no newer restart has replaced this task.
            if (restartTask.value === coroutineContext[Job]) {
                restartTask.value = null
            }
        }
    }
    restartTask.value = task
    task.start()
}

/**
 * Saves a new route preference and, when the tunnel is up and no newer connect or disconnect
 * request came in, restarts it through that route. Busy conditions make a tap do nothing.
 */
internal fun selectRoute(
    context: android.content.Context,
    scope: CoroutineScope,
    ready: MutableState<Boolean>,
    routeBusy: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    restartTask: MutableState<Job?>,
    nodes: MutableState<List<ImportedVlessNode>>,
    selectedNodeId: MutableState<String?>,
    vpnStatus: MutableState<VpnStatus>,
    statusText: MutableState<String>,
    node: ImportedVlessNode,
) {
    // Busy conditions are re-checked at tap time against a live status read; any one of them drops
    // the tap without a message.
    val currentState = readCurrentVpnStatus(context).state
    if (!ready.value ||
        routeBusy.value ||
        selectingRoute.value ||
        restartTask.value != null ||
        currentState in setOf(VpnState.Connecting, VpnState.Disconnecting, VpnState.Interrupted)
    ) return
    // The node in effect before the change, resolved through primaryNode from the current
    // selection.
    val previousId = nodes.value.primaryNode(selectedNodeId.value)?.id
    val intentSnapshot = SvobodaVpnService.connectionIntentSnapshot()
    // A restart is planned when the UI shows Connected or the system reports an active VPN, so a
    // UI status that lags the system does not prevent the switch.
    val shouldRestart = vpnStatus.value.state == VpnState.Connected ||
        SvobodaVpnService.isSystemVpnActive(context)
    // Set before launching, so a second tap is rejected while this write runs; the finally below
    // clears it on every outcome.
    selectingRoute.value = true
    scope.launch {
        try {
            // The store write runs on the IO dispatcher and reports SAVED, MISSING_ROUTE or
            // another SelectionWrite value.
            val committed = withContext(Dispatchers.IO) {
                selectAcceptedNode(context, node)
            }
            when (committed) {
                SelectionWrite.SAVED -> {
                    selectedNodeId.value = node.id
                    // Tapping the node that is both the previous selection and the connected node
                    // skips the restart. Example: tapping the current route while connected only
                    // updates the status line.
                    val connectedUnchanged =
                        node.id == previousId && node.id == SubscriptionStore.connectedNodeId(context)
                    // A connect or disconnect request made since the tap cancels the planned
                    // restart; the selection stays saved either way.
                    if (!connectedUnchanged && shouldRestart && SvobodaVpnService.isConnectionIntentCurrent(intentSnapshot)) {
                        val status = "Switching to ${node.title}..."
                        VpnStatusStore.write(context, VpnState.Connecting, status)
                        vpnStatus.value = readCurrentVpnStatus(context)
                        statusText.value = status
                        requestRouteRestart(
                            scope = scope,
                            restartTask = restartTask,
                            context = context,
                            vpnStatus = vpnStatus,
                            statusText = statusText,
                            title = node.title,
                            expectedIntent = intentSnapshot,
                            successText = "Connected through ${node.title}.",
                            failureText = "Could not switch to ${node.title}.",
                        )
                } else {
                    statusText.value = "Selected route: ${node.title}"
                }
                }
                // Any result other than SAVED or MISSING_ROUTE means the preference was not
                // stored, and the VPN is left untouched.
                SelectionWrite.MISSING_ROUTE -> statusText.value = "This route is no longer available."
                else ->
                    statusText.value = "Route preference could not be saved. VPN connection was not changed."
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown before the generic catch, so cancelling the screen scope is
            // not reported as a selection error.
            throw exception
        } catch (_: Exception) {
            statusText.value = "The route could not be selected. Try again."
        } finally {
            selectingRoute.value = false
        }
    }
}

/**
 * Lays out the scrolling main column in order: header with language switch, connection card,
 * diagnostics, status or import failure, update card, subscription and access cards, then the
 * managed profile or two route lists, and a library version footer. hideUpdate receives the
 * fixture flag.
 */
@Composable
private fun svobodaAppContent(
    hideUpdate: Boolean,
    externalRoutes: List<ImportedVlessNode>,
    externalLockedRows: List<LockedRoute>,
    primaryNodeId: String?,
    routeSelectionEnabled: Boolean,
    context: Context,
    selectionReadyState: MutableState<Boolean>,
    nodesState: MutableState<List<ImportedVlessNode>>,
    selectedNodeIdState: MutableState<String?>,
    statusState: MutableState<VpnStatus>,
    scope: CoroutineScope,
    russiaRoutes: List<ImportedVlessNode>,
    russiaLockedRows: List<LockedRoute>,
    languageState: MutableState<AppLanguage>,
    profileState: MutableState<AdobovsProfile?>,
    postureState: MutableState<VpnSafetyPosture>,
    pendingPermissionState: MutableState<Long?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    restartTaskState: MutableState<Job?>,
    busyState: State<Boolean>,
    selectingRouteState: MutableState<Boolean>,
    messageState: MutableState<String>,
    cabinetUrlState: MutableState<String?>,
    pilotState: State<AndroidDiagnosticsPilot?>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    updateAvailableState: MutableState<Boolean>,
    subscriptionSourceUrlState: MutableState<String?>,
    draftUrlState: MutableState<String>,
    automaticRefreshJobState: MutableState<Job?>,
    locallyImportingState: MutableState<Boolean>,
    checkingUpdateState: MutableState<Boolean>,
    lastUpdateCheckState: MutableState<Long?>,
    openingAccountState: MutableState<Boolean>,
) {
    // Safe-drawing insets keep content clear of system bars and cutouts; the whole column scrolls
    // vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Svoboda Digital", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            LanguageSwitch(context, languageState)
        }
        Spacer(Modifier.height(12.dp))
        // True when a managed profile or at least one imported node exists. It decides between
        // route text and onboarding text, and feeds the choice of home action.
        val hasImportedConfiguration = profileState.value != null || nodesState.value.isNotEmpty()
        // Each line falls back in order: profile, then the primary node for selectedNodeIdState,
        // then a localized placeholder. A profile always wins over imported nodes.
        ConnectionSection(
            languageState.value,
            statusState.value,
            profileState.value?.title
                ?: nodesState.value.primaryNode(selectedNodeIdState.value)?.title
                ?: languageState.value.text("No subscription", "Нет подписки"),
            profileState.value?.let { "${it.defaultMode.displayName} · managed split" }
                ?: nodesState.value.primaryNode(selectedNodeIdState.value)?.let { "${it.transportLabel} default route" }
                ?: languageState.value.text("No profile", "Нет профиля"),
            profileState.value?.let { "${it.title} r${it.revision}" }
                ?: if (nodesState.value.isEmpty()) {
                    languageState.value.text("No subscription", "Нет подписки")
                } else {
                    languageState.value.text("Imported ${nodesState.value.size} routes", "Импортировано маршрутов: ${nodesState.value.size}")
                },
            postureState.value,
            hasImportedConfiguration,
        ) {
            // This call resolves to the ColumnScope overload of ConnectionSection, which renders
            // the action buttons; the outer call draws the card.
            ConnectionSection(
                languageState.value, context, hasImportedConfiguration, statusState, selectedNodeIdState, nodesState, profileState,
                selectionReadyState, busyState, selectingRouteState, pendingPermissionState, messageState, cabinetUrlState, launcher,
                restartTaskState, postureState,
                StopConnectionAction(context, restartTaskState, statusState, messageState),
                StopConnectionRetryAction(context, restartTaskState, statusState, messageState),
            )
            // The report of the last failed start, while the store still holds it.
            VpnStatusStore.localStartupFailure.collectAsState().value?.let { failure ->
                LocalFailureReview(failure, languageState.value)
            }
        }
        // The diagnostics card appears only when a pilot is active and the screen is not in
        // fixture mode.
        pilotState.value?.takeIf { !hideUpdate }?.let { pilot ->
            DiagnosticsConsentSection(pilot, languageState.value, statusState.value.state)
        }
        val localizedMessage = messageState.value
        // The plain status line is hidden while an import failure is stored, and the failure block
        // shows its own message instead.
        if (localizedMessage.isNotBlank() && failedState.value == null) {
            Text(localizedMessage, style = MaterialTheme.typography.bodyMedium)
        }
        // The failure block hides while anything is busy. canRetry picks between retrying the
        // canonical import and opening the account portal. Gone labels that button "Renew", and a
        // failure that cannot be retried also gets a support link.
        failedState.value?.takeIf { !busyState.value }?.let { failure ->
            Text(canonicalImportError(languageState.value, failure))
            if (failure.canRetry) Button(
                onClick = { ProcessCanonicalSubscriptionImport.retry(context) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(languageState.value.text("Try Again", "Повторить")) }
            else Button(
                onClick = { cabinetUrlState.value = AccountPortal.cabinetUrl(AccountPortal.clientChannel(context.packageName)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (failure.problem == CanonicalDownloadFailure.Problem.Gone)
                languageState.value.text("Renew", "Продлить")
                else languageState.value.text("Open account", "Открыть кабинет")) }
            if (!failure.canRetry) {
                TextButton(
                    onClick = { openSupportEmail(context, languageState.value, messageState) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(languageState.value.text("Contact support", "Написать в поддержку"))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The update card appears once a check has found a newer version, and never in fixture
        // mode.
        if (!hideUpdate && updateAvailableState.value) {
            SectionCard(languageState.value.text("New version available", "Доступна новая версия")) {
                TextButton(
                    onClick = OpenDirectUpdateAction(context, languageState),
                ) {
                    Text(languageState.value.text("Download APK", "Скачать APK"))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        SectionCard(languageState.value.text("Subscription", "Подписка")) {
            sectionCardContent(context, scope, statusState, selectingRouteState, restartTaskState, subscriptionSourceUrlState, automaticRefreshJobState, draftUrlState, busyState, locallyImportingState, failedState, languageState, messageState)
        }
        Spacer(Modifier.height(16.dp))
        SectionCard(languageState.value.text("Access and support", "Доступ и поддержка")) {
            // Arguments map by position: the saved source URL fills accountToken,
            // updateAvailableState fills updateButtonHidden, and the portal URL state fills both
            // accountHandoff and deletionUrl.
            SubscriptionSection(hideUpdate, scope, context, languageState, subscriptionSourceUrlState, updateAvailableState, checkingUpdateState, lastUpdateCheckState, openingAccountState, busyState, profileState, messageState, cabinetUrlState, cabinetUrlState)
        }
        Spacer(Modifier.height(16.dp))
        // A stored profile replaces the route lists. Otherwise the external and Russia routes are
        // listed with their locked rows and share one enabled flag.
        profileState.value?.let { profile ->
            ManagedProfileSection(languageState.value, profile.title, profile.defaultMode.displayName)
        } ?: run {
            RouteList(
                languageState.value,
                languageState.value.text("Regular VPN", "Обычный VPN"),
                languageState.value.text("No external routes", "Нет внешних маршрутов"),
                externalRoutes,
                externalLockedRows,
                primaryNodeId,
                routeSelectionEnabled,
                SelectRouteHandler(context, scope, selectionReadyState, busyState, selectingRouteState, restartTaskState, nodesState, selectedNodeIdState, statusState, messageState),
            )
            Spacer(Modifier.height(16.dp))
            RouteList(languageState.value, languageState.value.text("Russia route", "Маршрут в Россию"), languageState.value.text("No RU route", "Нет маршрута RU"), russiaRoutes, russiaLockedRows, primaryNodeId, routeSelectionEnabled,
                SelectRouteFallbackHandler(context, scope, selectionReadyState, busyState, selectingRouteState, restartTaskState, nodesState, selectedNodeIdState, statusState, messageState))
        }
        Spacer(Modifier.height(16.dp))
        Text("libbox ${LibboxSmoke.version()}", style = MaterialTheme.typography.bodySmall)
    }
}

// Switches the app language and persists the choice.
@Composable
private fun LanguageSwitch(
    context: Context,
    appLanguage: MutableState<AppLanguage>,
) {
    // The state is set before saving, so every language.text read recomposes at once; the bold
    // label marks the active language.
    TextButton(
        onClick = {
            appLanguage.value = AppLanguage.Russian
            saveAppLanguage(context, appLanguage.value)
        },
    ) {
        Text("RU", fontWeight = if (appLanguage.value == AppLanguage.Russian) FontWeight.Bold else FontWeight.Normal)
    }
    TextButton(
        onClick = {
            appLanguage.value = AppLanguage.English
            saveAppLanguage(context, appLanguage.value)
        },
    ) {
        Text("EN", fontWeight = if (appLanguage.value == AppLanguage.English) FontWeight.Bold else FontWeight.Normal)
    }
}

// Main action buttons of the connection card; the shown action depends on the current VPN state.
@Composable
private fun ColumnScope.ConnectionSection(
    language: AppLanguage,
    context: Context,
    hasProfile: Boolean,
    vpnStatus: MutableState<VpnStatus>,
    selectedNodeId: MutableState<String?>,
    nodes: MutableState<List<ImportedVlessNode>>,
    profile: MutableState<AdobovsProfile?>,
    selectionReady: MutableState<Boolean>,
    isImporting: State<Boolean>,
    selectingRoute: MutableState<Boolean>,
    pendingStartElapsed: MutableState<Long?>,
    message: MutableState<String>,
    cabinetUrl: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    restartTask: MutableState<Job?>,
    safety: MutableState<VpnSafetyPosture>,
    onDisconnect: () -> Unit,
    onRetryDisconnect: () -> Unit,
) {
    // A non-null restart task counts as an attempt in progress even if the stored state has not
    // reached Connecting yet.
    val action = connectionHomeAction(vpnStatus.value.state, hasProfile, restartTask.value != null)
    when (action) {
        // With no action, the account portal button is offered only to a user with no profile
        // while disconnected, and only when nothing imports and the selection is ready.
        ConnectionHomeAction.None -> {
            if (!hasProfile && vpnStatus.value.state == VpnState.Disconnected) {
                Button(
                    enabled = !isImporting.value && selectionReady.value,
                    onClick = {
                        cabinetUrl.value = AccountPortal.cabinetUrl(
                            AccountPortal.clientChannel(context.packageName),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(language.text("Open account", "Открыть кабинет"))
                }
            }
        }
        ConnectionHomeAction.Stop -> {
            // Under Android Always-on the button is disabled and labelled as managed by Android.
            // Otherwise it reads "Cancel connection" during a connect or restart, and "Disconnect"
            // after that.
            Button(
                onClick = onDisconnect,
                enabled = !safety.value.alwaysOn,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        safety.value.alwaysOn -> language.text(
                            "Managed by Android Always-on",
                            "Управляется Android Always-on",
                        )
                        vpnStatus.value.state == VpnState.Connecting || restartTask.value != null -> {
                            language.text("Cancel connection", "Отменить подключение")
                        }
                        else -> language.text("Disconnect", "Отключить")
                    },
                )
            }
        }
        ConnectionHomeAction.Connect,
        ConnectionHomeAction.Retry,
        -> {
            // Connect and Retry share one handler; Retry only changes the label. The button waits
            // for readiness and for no import or selection in progress.
            Button(
                onClick = {
                    startConnection(
                        context,
                        launcher,
                        profile,
                        nodes,
                        selectedNodeId,
                        vpnStatus,
                        message,
                        pendingStartElapsed,
                    )
                },
                enabled = selectionReady.value && !isImporting.value && !selectingRoute.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (action == ConnectionHomeAction.Retry) {
                        language.text("Try again", "Попробовать снова")
                    } else {
                        language.text("Connect", "Подключить")
                    },
                )
            }
        }
    }

    // A Failed state that did not produce the Stop action gets a separate Disconnect button wired
    // to the retry action, unless Always-on manages the VPN.
    if (vpnStatus.value.state == VpnState.Failed &&
        action != ConnectionHomeAction.Stop &&
        !safety.value.alwaysOn
    ) {
        TextButton(
            onClick = onRetryDisconnect,
        ) {
            Text(language.text("Disconnect", "Отключить"))
        }
    }
}

/**
 * Starts a connection attempt for the stored profile or the primary node. It either launches the
 * system VPN permission prompt or starts the service directly.
 */
private fun startConnection(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    profile: MutableState<AdobovsProfile?>,
    nodes: MutableState<List<ImportedVlessNode>>,
    selectedNodeId: MutableState<String?>,
    vpnStatus: MutableState<VpnStatus>,
    message: MutableState<String>,
    pendingStartElapsed: MutableState<Long?>,
) {
    // Without a profile, the primary node supplies the title. With neither, the function returns
    // before writing any status or launching a prompt.
    val title = profile.value?.title ?: run {
        val node = nodes.value.primaryNode(selectedNodeId.value) ?: return
        node.title
    }
    // An elapsedRealtime stamp that identifies this attempt. It reaches the service either
    // directly or through the saved pending value and onVpnPermissionResult.
    val startedAt = SystemClock.elapsedRealtime()
    // Connecting is written before the permission check, so the card shows the attempt while the
    // system dialog is open.
    VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN: $title")
    vpnStatus.value = readCurrentVpnStatus(context)
    message.value = ""
    // A non-null intent means the user still has to grant the VPN permission.
    val prepareIntent = VpnService.prepare(context)
    if (prepareIntent != null) {
        // The stamp is stored before launching the prompt, so the result callback can hand it to
        // the service as its request id.
        pendingStartElapsed.value = startedAt
        launcher.launch(prepareIntent)
    } else {
        SvobodaVpnService.startDirect(context, startedAt)
    }
}

private fun openSupportEmail(
    context: Context,
    language: AppLanguage,
    supportError: MutableState<String>,
) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vpn-app.example"))
    // runCatching turns any launch failure, such as having no mail app, into an inline message
    // naming the support address.
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        supportError.value = language.text(
            "Email support@vpn-app.example.",
            "Напишите на support@vpn-app.example.",
        )
    }
}

// Fake nodes for screenshots: every fixture transport for each sample country.
fun screenshotFixtureNodes(): List<ImportedVlessNode> {
    // Pairs a transport with the label used in node titles; quic marks the HTTP/3 Naive variant,
    // which routeNumber puts in slot 5.
    data class FixtureTransport(
        val transport: ImportedNodeTransport,
        val label: String,
        val quic: Boolean = false
    )

    val transports = listOf(
        FixtureTransport(ImportedNodeTransport.VLESS, "Reality"),
        FixtureTransport(ImportedNodeTransport.HYSTERIA2, "Hysteria2"),
        FixtureTransport(ImportedNodeTransport.ANYTLS, "AnyTLS"),
        FixtureTransport(ImportedNodeTransport.NAIVE, "Naive H2"),
        FixtureTransport(ImportedNodeTransport.NAIVE, "Naive H3", quic = true)
    )
    val countries = listOf(
        Triple("IN", "India", "192.0.2.10"),
        Triple("RO", "Romania", "198.51.100.10")
    )

    // Worked example: 2 countries × 5 transports = 10 nodes, with ids screenshot-in-1 through
    // screenshot-ro-5, ports 443 to 447 by transport index, and titles such as "India · Reality".
    // The fixture status text counts these 10 routes.
    return countries.flatMap { (code, countryName, address) ->
        transports.mapIndexed { index, fixture ->
            val port = 443 + index
            ImportedVlessNode(
                "screenshot-${code.lowercase()}-${index + 1}",
                fixture.transport,
                "$countryName · ${fixture.label}",
                code,
                address,
                port,
                null,
                null,
                "${code.lowercase()}.example.invalid",
                null,
                "",
                "chrome",
                quic = fixture.quic
            )
        }
    }
}

/**
 * Reconciles the stored status with whether a system VPN is active and with the lockdown flag.
 * When that changes the status, the new value is written and re-read, so callers and later reads
 * see the same stored form; otherwise the saved value is returned as is.
 */
private fun readCurrentVpnStatus(context: Context): VpnStatus {
    val saved = VpnStatusStore.read(context)
    val reconciled = saved.reconciledWithSystemVpn(
        systemVpnActive = SvobodaVpnService.isSystemVpnActive(context),
        lockdownEnabled = VpnStatusStore.readSafetyPosture(context).lockdownEnabled
    )
    if (reconciled != saved) {
        VpnStatusStore.write(context, reconciled.state, reconciled.message)
        return VpnStatusStore.read(context)
    }
    return saved
}

internal fun subscriptionSourceUrlFromInput(input: String): String? {
    val candidate = input.trim()
    val scheme = runCatching {
        URI(candidate).scheme?.lowercase()
    }.getOrNull()
    return candidate.takeIf { scheme == "http" || scheme == "https" }
}

/**
 * Fixed route slot for each transport, with Naive split by quic into slots 4 and 5. As an
 * exhaustive when expression, it fails to compile until a new transport is given a slot here.
 */
private fun routeNumber(node: ImportedVlessNode): Int =
    when (node.transport) {
        ImportedNodeTransport.VLESS -> 1
        ImportedNodeTransport.HYSTERIA2 -> 2
        ImportedNodeTransport.ANYTLS -> 3
        ImportedNodeTransport.NAIVE -> if (node.quic) 5 else 4
        ImportedNodeTransport.SHADOWTLS -> 6
        ImportedNodeTransport.TROJAN -> 7
        ImportedNodeTransport.TUIC -> 8
        ImportedNodeTransport.SHADOWSOCKS -> 9
        ImportedNodeTransport.VMESS_WS -> 10
        ImportedNodeTransport.VLESS_GRPC -> 11
        ImportedNodeTransport.HYSTERIA -> 12
    }

/**
 * Inverse label for routeNumber's slots; any number outside 1..12 reads "VPN".
 */
private fun protocolLabel(routeNumber: Int): String =
    when (routeNumber) {
        1 -> "Reality"
        2 -> "Hysteria2"
        3 -> "AnyTLS"
        4 -> "Naive H2"
        5 -> "Naive H3"
        6 -> "ShadowTLS + Shadowsocks 2022"
        7 -> "Trojan TLS"
        8 -> "TUIC"
        9 -> "Shadowsocks 2022"
        10 -> "VMess WebSocket TLS"
        11 -> "VLESS gRPC TLS"
        12 -> "Hysteria v1"
        else -> "VPN"
    }

// Locked rows for the routes 1..5 that the country has no node for.
private fun missingRouteRows(
    nodes: List<ImportedVlessNode>,
    routeCode: String,
    country: String,
    paidLocked: Boolean,
    language: AppLanguage
): List<LockedRoute> {
    // Worked example: Estonia nodes with VLESS and quic Naive give present = {1, 5}, so slots 2, 3
    // and 4 become locked rows titled "Estonia · Hysteria2", "Estonia · AnyTLS" and "Estonia ·
    // Naive H2".
    val routes = nodes.filter { displayRouteCountry(it) == routeCode }
    val present = routes.map(::routeNumber).toSet()
    val reason = if (paidLocked) {
        language.text("Available in paid version", "Доступно в платной версии")
    } else {
        language.text("Temporarily unavailable", "Временно недоступно")
    }
    // Only slots 1..5 are considered, so a missing transport in slots 6 to 12 produces no locked
    // row.
    return (1..5)
        .filterNot(present::contains)
        .map { LockedRoute(routeCode, "$country · ${protocolLabel(it)}", reason) }
}

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

// Shows the connection report dialog for a local startup failure: the
// button that opens it, the dialog itself, and the share and close actions.

@Composable
private fun LocalFailureReview(failure: LocalStartupFailure, language: AppLanguage) {
    val context = LocalContext.current
    // Keyed on the failure, so a new failure starts with the dialog closed.
    var shown by remember(failure) { mutableStateOf(false) }
    val title = language.text("Connection report", "Отчёт о подключении")
    TextButton(onClick = { shown = true }) {
        Text(language.text("View failure report", "Посмотреть отчёт о сбое"))
    }
    if (shown) {
        val body = language.text(failure.english, failure.russian)
        // The body text follows the current language. Share closes the dialog before handing the
        // report to shareFailureReport.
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
    // The comparison uses the flow's value at tap time. A failure that was replaced or cleared
    // while the dialog was open is dropped without any notice.
    if (stillCurrent) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            // createChooser shows the system share sheet titled with the report title; an
            // ActivityNotFoundException becomes a short toast instead.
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

@Composable
private fun SubscriptionMetadataOption(language: AppLanguage) {
    val context = LocalContext.current
    // Read from storage once when this composable enters composition. Each toggle then persists
    // the value first and updates the local copy afterwards.
    val enabled = remember { mutableStateOf(SubscriptionClientMetadata.enabled(context)) }
    // The whole row acts as the toggle, with the switch role. The Switch has a null handler, so
    // the row handles each tap once and accessibility sees a single switch.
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
        Text(
            language.text(
                "Share subscription diagnostics",
                "Делиться диагностикой подписки",
            ),
            modifier = Modifier.weight(1f),
        )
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
    val firstUseOffer = pilot.firstUseOffer.collectAsState()
    val consent = pilot.consent.collectAsState()
    val terminalFailure by pilot.terminalFailure.collectAsState()
    val manualReportStatus = pilot.manualReportStatus.collectAsState()

    // offerFirstUse is called once per pilot instance, not on every recomposition.
    LaunchedEffect(pilot) { pilot.offerFirstUse() }

    // Both Failed and Interrupted count as a failure for the per-failure question.
    val stateFailure = state == VpnState.Failed || state == VpnState.Interrupted
    // Only offer the measured failure when the user asked to be prompted per failure.
    val activeMeasurement = terminalFailure.takeIf { stateFailure && consent.value == DiagnosticsConsent.AskPerFailure }

    Spacer(Modifier.height(16.dp))
    SectionCard(
        language.text(
            "Connection diagnostics",
            "Диагностика подключения",
        ),
    ) {
        // Manual reports are sent only on a per-failure answer, so their status shows only in
        // that mode.
        diagnosticsConsentSectionContent(
            language,
            pilot,
            activeMeasurement,
            consent.value == DiagnosticsConsent.AskPerFailure,
            firstUseOffer,
            manualReportStatus,
            consent,
        )
    }
}

@Composable
private fun ColumnScope.diagnosticsConsentSectionContent(
    language: AppLanguage,
    pilot: AndroidDiagnosticsPilot,
    measurement: StartupDiagnosticCapture.Measurement?,
    manualReportEnabled: Boolean,
    firstUseOffer: State<Boolean>,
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
    // The paragraph about connection journeys appears only for pilots that capture them.
    if (pilot.capturesConnectionJourneys) {
        Text(
            text = language.text(
                "A report includes all routes tried after a Connect tap, including first-route success, switches, measured test bytes and the time to the first confirmed traffic.",
                "В отчёт входят все маршруты после нажатия «Подключить», в том числе успех с первой попытки, переключения, объём тестовых данных и время до первого подтверждённого трафика.",
            ),
        )
    }
    // The three first-use choices appear only while firstUseOffer is true; the failure question,
    // report status and consent switches appear only when it is false.
    if (firstUseOffer.value) {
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
        // The per-failure question takes the place of the report status. The status line appears
        // only in per-failure mode, and the Idle status shows no line at all.
        if (measurement != null) {
            Text(language.text("Send a report for this failure?", "Отправить отчёт об этом сбое?"))
            TextButton(onClick = { pilot.answerFailure(measurement, true) }) {
                Text(language.text("Send this report", "Отправить этот отчёт"))
            }
            TextButton(onClick = { pilot.answerFailure(measurement, false) }) {
                Text(language.text("Do not send", "Не отправлять"))
            }
        } else if (manualReportEnabled) {
            val statusText = when (reportStatus.value) {
                ManualReportStatus.Idle -> null
                ManualReportStatus.Sending -> language.text("Sending report…", "Отправляем отчёт…")
                ManualReportStatus.WaitingForInternet -> language.text("Waiting for a direct connection.", "Ждём обычное подключение к интернету.")
                ManualReportStatus.Delivered -> language.text("Report sent.", "Отчёт отправлен.")
                ManualReportStatus.Unconfirmed -> language.text("Report delivery could not be confirmed.", "Доставку отчёта подтвердить не удалось.")
            }
            if (statusText != null) Text(statusText)
        }
        // Once the first-use question is answered, the current choice is named and buttons for the
        // other two choices follow. Any value other than the two named ones reads "Off".
        if (consent.value != DiagnosticsConsent.FirstUseUnanswered) {
            Text(
                when (consent.value) {
                    DiagnosticsConsent.AllowFutureReports -> language.text("Automatic", "Автоматически")
                    DiagnosticsConsent.AskPerFailure -> language.text("Ask after a failure", "Спрашивать при сбое")
                    else -> language.text("Off", "Выключено")
                },
            )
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
