package digital.svoboda.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import digital.svoboda.android.account.AccountPortal
import digital.svoboda.android.diagnostics.AndroidDiagnosticsPilot
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.CanonicalDownloadFailure
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.vpn.LibboxSmoke
import digital.svoboda.android.vpn.VpnSafetyPosture
import digital.svoboda.android.vpn.VpnStatus
import kotlinx.coroutines.CoroutineScope

@Composable
private fun svobodaAppContent(
    hideUpdate: Boolean,
    externalRoutes: List<ImportedVlessNode>,
    externalRouteNodes: List<ImportedVlessNode>,
    externalRegion: String,
    externalRouteSelected: Boolean,
    context: Context,
    selectedState: MutableState<String>,
    nodesState: MutableState<List<ImportedVlessNode>>,
    primaryIdState: MutableState<String?>,
    statusState: MutableState<VpnStatus>,
    scope: CoroutineScope,
    russiaRoutes: List<ImportedVlessNode>,
    russiaRouteNodes: List<ImportedVlessNode>,
    languageState: MutableState<AppLanguage>,
    profileState: MutableState<AdobovsProfile?>,
    postureState: MutableState<VpnSafetyPosture>,
    pendingPermissionState: MutableState<(() -> Unit)?>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    permissionRequestedState: MutableState<Boolean>,
    busyState: State<Boolean>,
    regionHintVisibleState: MutableState<Boolean>,
    messageState: MutableState<String>,
    cabinetUrlState: MutableState<String>,
    pilotState: State<AndroidDiagnosticsPilot?>,
    failedState: MutableState<ProcessCanonicalSubscriptionImport.State.Failed?>,
    updateAvailableState: MutableState<Boolean>,
    importTextState: MutableState<String>,
    diagnosticsState: MutableState<digital.svoboda.android.diagnostics.AndroidDiagnosticsSnapshot?>,
    activeReportState: MutableState<digital.svoboda.android.diagnostics.AndroidCrashReport?>,
    updateProgressState: MutableState<digital.svoboda.android.update.UpdateProgress?>,
    supportVisibleState: MutableState<Boolean>,
    contactFormState: MutableState<digital.svoboda.android.support.SupportFormInput>,
    contactSubmittingState: MutableState<Boolean>,
) {
    // Insets padding sits outside the scroll so the scrolling viewport stays clear of system bars,
    // while the 24.dp padding sits inside it and scrolls with the content; swapping these
    // modifiers changes both behaviours.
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
            // The weighted spacer takes the leftover width, pushing the language buttons to the
            // end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onLanguageRuClick(context, languageState) }) {
                // Bold marks the language currently in effect; the EN button below follows the
                // same rule.
                Text("RU", fontWeight = if (languageState.value == AppLanguage.Russian) FontWeight.Bold else FontWeight.Normal)
            }
            TextButton(onClick = { onLanguageEnClick(context, languageState) }) {
                Text("EN", fontWeight = if (languageState.value == AppLanguage.English) FontWeight.Bold else FontWeight.Normal)
            }
        }
        Spacer(Modifier.height(12.dp))
        // True when there is a managed profile or at least one imported node. An empty node list
        // with no profile gives false.
        val hasImportedConfiguration = profileState.value != null || nodesState.value.isNotEmpty()
        // Each line falls back in order: profile, then the primary node from primaryIdState, then
        // a localized placeholder. A profile always wins over imported nodes.
        ConnectionSection(
            languageState.value,
            statusState.value,
            profileState.value?.title
                ?: primaryNode(nodesState.value, primaryIdState.value)?.title
                ?: languageState.value.text("No subscription", "Нет подписки"),
            profileState.value?.let { "${it.defaultMode.displayName} · managed split" }
                ?: primaryNode(nodesState.value, primaryIdState.value)?.let { "${it.transportLabel} default route" }
                ?: languageState.value.text("No profile", "Нет профиля"),
            profileState.value?.let { "${it.title} r${it.revision}" }
                ?: if (nodesState.value.isEmpty()) {
                    languageState.value.text("No subscription", "Нет подписки")
                } else {
                    // Reached only with no profile and a non-empty node list, for example
                    // "Imported 3 routes" for three nodes.
                    languageState.value.text("Imported ${nodesState.value.size} routes", "Импортировано маршрутов: ${nodesState.value.size}")
                },
            postureState.value,
            hasImportedConfiguration,
        ) {
            connectionSectionContent(hasImportedConfiguration, profileState, nodesState, primaryIdState, context, statusState, pendingPermissionState, launcher, permissionRequestedState, selectedState, busyState, regionHintVisibleState, messageState, languageState, postureState, cabinetUrlState)
        }
        // The consent card needs both a pilot and hideUpdate false, so hideUpdate hides it even
        // when a pilot exists.
        pilotState.value?.takeIf { !hideUpdate }?.let { pilot ->
            DiagnosticsConsentSection(pilot, languageState.value, statusState.value.state)
        }
        val localizedMessage = messageState.value
        // The plain message is suppressed while a failure is set, so it never shows alongside the
        // failure text below.
        if (localizedMessage.isNotBlank() && failedState.value == null) {
            Text(localizedMessage, style = MaterialTheme.typography.bodyMedium)
        }
        // The failure block is hidden while busyState is true, so an earlier error does not stay
        // on screen during a new attempt.
        failedState.value?.takeIf { !busyState.value }?.let { failure ->
            Text(canonicalImportError(languageState.value, failure))
            // A retryable failure offers only a retry. Any other failure sets cabinetUrlState
            // rather than opening anything here. The label reads "Renew" only for the Gone problem
            // and "Open account" for the rest.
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
            // Support contact is offered only for failures that cannot be retried.
            if (!failure.canRetry) {
                TextButton(
                    onClick = { contactSupport(context, languageState, messageState) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(languageState.value.text("Contact support", "Написать в поддержку"))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The update card needs both hideUpdate false and an available update. Its trailing spacer
        // sits inside the branch, so no extra gap appears when the card is hidden.
        if (!hideUpdate && updateAvailableState.value) {
            SectionCard(languageState.value.text("New version available", "Доступна новая версия")) {
                TextButton(
                    onClick = { downloadAndInstallApk(context, languageState) },
                ) {
                    Text(languageState.value.text("Download APK", "Скачать APK"))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        SectionCard(languageState.value.text("Subscription", "Подписка")) {
            subscriptionSectionContent(context, languageState, scope, importTextState, statusState, diagnosticsState, busyState, regionHintVisibleState, permissionRequestedState, activeReportState, updateProgressState, failedState, messageState)
        }
        Spacer(Modifier.height(16.dp))
        SectionCard(languageState.value.text("Access and support", "Доступ и поддержка")) {
            accessSectionContent(hideUpdate, scope, context, languageState, importTextState, updateAvailableState, supportVisibleState, contactFormState, contactSubmittingState, busyState, profileState, messageState, cabinetUrlState)
        }
        Spacer(Modifier.height(16.dp))
        // A managed profile replaces both route lists entirely. Manual route selection is shown
        // only when no profile is set.
        profileState.value?.let { profile ->
            ManagedProfileSection(languageState.value, profile.title, profile.defaultMode.displayName)
        } ?: run {
            RouteList(
                languageState.value,
                languageState.value.text("Regular VPN", "Обычный VPN"),
                languageState.value.text("No external routes", "Нет внешних маршрутов"),
                externalRoutes,
                externalRouteNodes,
                externalRegion,
                externalRouteSelected,
                { node ->
                    routeSelectedExternal(context, scope, selectedState, busyState, regionHintVisibleState, permissionRequestedState, nodesState, primaryIdState, statusState, messageState, node)
                },
            )
            Spacer(Modifier.height(16.dp))
            RouteList(languageState.value, languageState.value.text("Russia route", "Маршрут в Россию"), languageState.value.text("No RU route", "Нет маршрута RU"), russiaRoutes, russiaRouteNodes, externalRegion, externalRouteSelected, { node ->
                routeSelectedRussia(context, scope, selectedState, busyState, regionHintVisibleState, permissionRequestedState, nodesState, primaryIdState, statusState, messageState, node)
            })
        }
        Spacer(Modifier.height(16.dp))
        // Shows the version string reported by LibboxSmoke.
        Text("libbox ${LibboxSmoke.version()}", style = MaterialTheme.typography.bodySmall)
    }
}
