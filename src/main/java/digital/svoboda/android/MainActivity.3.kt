package digital.svoboda.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import digital.svoboda.android.account.AccountHandoffRunner
import digital.svoboda.android.account.ProcessAccountHandoff
import digital.svoboda.android.diagnostics.ProcessAndroidDiagnosticsPilot
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.vpn.VpnSafetyPosture
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Root composable that owns the app's screen state. With screenshotFixtureEnabled it shows fixed
 * demo data and skips store reads, polling, update checks, refreshes and import messages.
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
    val directUpdateAvailable = remember { mutableStateOf(false) }
    val checkingDirectUpdate = remember { mutableStateOf(false) }
    val lastDirectUpdateCheck = remember { mutableStateOf<Long?>(null) }
    // States keyed on screenshotFixtureEnabled are rebuilt when the flag flips, so fixture data
    // and stored data never mix.
    val fixtureNodes = remember(screenshotFixtureEnabled) {
        if (screenshotFixtureEnabled) screenshotFixtureNodes() else emptyList()
    }
    val appLanguage = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) AppLanguage.English else loadAppLanguage(context),
        )
    }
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
    val subscriptionSourceUrl = remember(screenshotFixtureEnabled) {
        mutableStateOf(
            if (screenshotFixtureEnabled) "https://subscriptions.example/sub/demo.txt"
            else SubscriptionStore.sourceUrl(context),
        )
    }
    val draftUrl = remember { mutableStateOf("") }
    val handoffState = ProcessAccountHandoff.state.collectAsState()
    val canonicalImport = ProcessCanonicalSubscriptionImport.state.collectAsState()
    val importRecovery = remember {
        mutableStateOf<ProcessCanonicalSubscriptionImport.State.Failed?>(null)
    }
    val isLocallyImporting = remember { mutableStateOf(false) }
    // Busy while a local import, an account handoff or a canonical import is running.
    val isImporting = remember {
        // derivedStateOf recomposes readers only when the combined flag flips, not on every change
        // of its three inputs.
        derivedStateOf {
            isLocallyImporting.value ||
                handoffState.value == AccountHandoffRunner.State.Receiving ||
                canonicalImport.value == ProcessCanonicalSubscriptionImport.State.Importing
        }
    }
    val automaticRefreshJob = remember { mutableStateOf<Job?>(null) }
    val selectingRoute = remember { mutableStateOf(false) }
    val selectionReady = remember(screenshotFixtureEnabled) {
        mutableStateOf(screenshotFixtureEnabled)
    }
    val restartTask = remember { mutableStateOf<Job?>(null) }
    val replacingExisting = remember { mutableStateOf(false) }
    val replacementCleanup = remember { mutableStateOf<Job?>(null) }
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
    // Starts empty when the store reports no storage warning.
    val statusText = remember {
        mutableStateOf(
            if (screenshotFixtureEnabled) "10 routes ready."
            else SubscriptionStore.storageWarning() ?: "",
        )
    }
    // rememberSaveable keeps this across activity recreation, which can happen while the picker is
    // open, so the result still finds its pending value.
    val pendingImportSaveKey = rememberSaveable { mutableStateOf<Boolean?>(null) }
    // The launcher is registered during composition; the result is handed to onFilePickerResult
    // together with the pending value.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onFilePickerResult(context, pendingImportSaveKey, statusText, result)
    }
    // Null when nothing is imported, so primaryNodeId is null too.
    val primary = primaryNode(importedNodes.value, selectedNodeId.value)
    val primaryNodeId = primary?.id
    val displaySections = displayRouteSections(importedNodes.value)
    val online = displaySections.external
    val knownBlackSeaRoutes = displaySections.russia
    val bypass = displaySections.paid
    // Locked placeholder rows are shown only once some subscription exists; an empty list yields
    // none.
    val onlineLockedRows = if (importedNodes.value.isEmpty()) {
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
    val blackSeaLockedRows = if (importedNodes.value.isEmpty()) {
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
    // Replacement is offered only when the VPN is in no transitional or interrupted state, no
    // restart job is pending, nothing is importing or selecting, and the stored selection is
    // loaded. For example, a Connecting VPN or a running handoff alone turns it off.
    val replaceAvailable = vpnStatus.value.state != VpnState.Connecting &&
        vpnStatus.value.state != VpnState.Disconnecting &&
        vpnStatus.value.state != VpnState.Interrupted &&
        restartTask.value == null &&
        !isImporting.value &&
        !selectingRoute.value &&
        selectionReady.value
    // selectionReady is set only inside collect, so refreshing and replacement wait for the first
    // change the store emits.
    LaunchedEffect(screenshotFixtureEnabled) {
        if (screenshotFixtureEnabled) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            SubscriptionStore.loadNodes(context)
        }
        // Reload the saved subscription every time the store reports a change.
        SubscriptionStore.changes.collect {
            importedNodes.value = SubscriptionStore.loadNodes(context)
            adobovsProfile.value = SubscriptionStore.loadAdobovsProfile(context)
            selectedNodeId.value = SubscriptionStore.selectedNodeId(context)
            subscriptionSourceUrl.value = SubscriptionStore.sourceUrl(context)
            selectionReady.value = true
        }
    }
    // A foregroundEpoch of 0 means no foreground signal yet, so no check runs. Keying on the VPN
    // state re-runs the check whenever the VPN state changes.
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
    // Waits for selectionReady so a refresh never runs before the stored selection has been read.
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
        // Runs until the effect is cancelled when the composable leaves. selectedNodeId is re-read
        // too, so a selection changed outside this screen shows within about a second.
        while (!screenshotFixtureEnabled) {
            vpnStatus.value = readCurrentVpnStatus(context)
            vpnSafetyPosture.value = VpnStatusStore.readSafetyPosture(context)
            selectedNodeId.value = SubscriptionStore.selectedNodeId(context)
            delay(1_000L)
        }
    }
    // Idle yields no message, so the previous status text stays.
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
    // Keyed on appLanguage as well, so the current message is rebuilt in the new language when the
    // language changes.
    LaunchedEffect(canonicalImport.value, appLanguage.value) {
        if (screenshotFixtureEnabled) return@LaunchedEffect
        when (val value = canonicalImport.value) {
            ProcessCanonicalSubscriptionImport.State.Idle -> Unit
            ProcessCanonicalSubscriptionImport.State.Importing -> {
                // An automatic refresh is cancelled so it cannot run alongside the canonical
                // import.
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
                // The failure is kept for the recovery UI until a later import starts or succeeds.
                importRecovery.value = value
                statusText.value = canonicalImportError(appLanguage.value, value)
            }
        }
    }
    MaterialTheme {
        SvobodaAppContent(
            confirmSubscriptionReplacement,
            cancelSubscriptionReplacement,
            dismissReplacementInterruption,
            screenshotFixtureEnabled,
            online,
            onlineLockedRows,
            primaryNodeId,
            replaceAvailable,
            context,
            selectionReady,
            importedNodes,
            selectedNodeId,
            vpnStatus,
            scope,
            knownBlackSeaRoutes,
            blackSeaLockedRows,
            appLanguage,
            adobovsProfile,
            vpnSafetyPosture,
            pendingImportSaveKey,
            filePicker,
            restartTask,
            isImporting,
            selectingRoute,
            statusText,
            replacementCleanup,
            diagnosticPilotActive,
            importRecovery,
            directUpdateAvailable,
            subscriptionSourceUrl,
            draftUrl,
            automaticRefreshJob,
            isLocallyImporting,
            checkingDirectUpdate,
            lastDirectUpdateCheck,
            replacingExisting,
            onAccountHandoff,
        )
    }
}
