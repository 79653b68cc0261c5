package digital.svoboda.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import digital.svoboda.android.subscription.CanonicalDownloadFailure
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.subscription.SubscriptionImportParser
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionWriteFence
import digital.svoboda.android.subscription.TransportManifestTrust
import digital.svoboda.android.subscription.primaryNode
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatus
import digital.svoboda.android.vpn.VpnStatusStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

private const val MaxStartupRefreshStateWaitIterations = 60

private val OperationalVpnStates = setOf(
    VpnState.Connecting,
    VpnState.Disconnecting,
)

private suspend fun refreshSavedSubscription(
    context: Context,
    savedSourceUrlState: MutableState<String?>,
    routeSwitchingState: State<Boolean>,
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
    val sourceUrl = savedSourceUrlState.value
    val currentVpnState = context.readCurrentVpnStatus().state
    if (sourceUrl == null ||
        routeSwitchingState.value ||
        routeChangePendingState.value ||
        activeRequestState.value != null ||
        currentVpnState in OperationalVpnStates
    ) {
        // A startup refresh is deferred silently, and only a manual one tells the user.
        if (!startupAutoRefresh) {
            statusMessageState.value = "Refresh deferred. Finish the current action, then try again."
        }
        return
    }
    // A manual refresh takes the exclusive profile-write fence, while a startup refresh takes only
    // a refresh ticket. If either cannot be obtained, the function returns before any state is
    // touched, so the finally block does not run for that case.
    val writeFence = if (startupAutoRefresh) null else SubscriptionStore.beginProfileWrite()
    val refreshTicket: SubscriptionWriteFence.Ticket = if (startupAutoRefresh) {
        SubscriptionStore.beginProfileRefresh()
    } else {
        writeFence
    } ?: return

    if (!startupAutoRefresh) {
        // A manual refresh supersedes any startup refresh still running.
        subscriptionRefreshJobState.value?.cancel()
    }
    // The caller must run this in a coroutine that has a Job. The job is kept so the IO work and
    // beforeCommit can check whether it was cancelled.
    val refreshJob = coroutineContext[Job]!!
    if (startupAutoRefresh) {
        subscriptionRefreshJobState.value = refreshJob
    } else {
        subscriptionRefreshingState.value = true
    }
    val intentVersion = SvobodaVpnService.connectionIntentSnapshot()
    // A startup refresh never restarts the VPN.
    val wasConnected = !startupAutoRefresh && currentVpnState in setOf(
        VpnState.Connected,
        VpnState.Interrupted,
    )
    if (!startupAutoRefresh) statusMessageState.value = "Refreshing subscription..."
    try {
        val snapshot = withContext(Dispatchers.IO) {
            // A false claim means this startup refresh is skipped for this source and time. The
            // null result ends the function without a message.
            if (startupAutoRefresh && !SubscriptionStore.claimStartupRefresh(
                    context = context,
                    sourceUrl = sourceUrl,
                    nowEpochMilliseconds = System.currentTimeMillis(),
                )
            ) {
                return@withContext null
            }
            val manifestPolicy = SubscriptionStore.savedManifestPolicy(context, sourceUrl)
            val expectedManifestRevision = manifestPolicy.revision
            val previousManifestFloor = manifestPolicy.contentFloor
            // Once a source has a saved manifest revision, every later refresh must be signed, so
            // a source cannot fall back to unsigned content.
            val signedBootstrap =
                expectedManifestRevision != null ||
                    SubscriptionImportParser.requiresSignedBootstrap(sourceUrl)
            val candidates = SubscriptionImportParser.loadInputCandidatesWithOrigins(
                sourceInput = sourceUrl,
                requireSignedBootstrap = signedBootstrap,
                acceptedOrigins = manifestPolicy.origins,
                manifestVerifier = TransportManifestTrust.verifier(context),
                expectedManifestRevision = expectedManifestRevision,
                minimumGeneratedAtEpochSeconds = previousManifestFloor,
                clientMetadataFactory = { url -> SubscriptionClientMetadata.headerFor(context, url) },
                requireActive = {
                    refreshJob.ensureActive()
                },
            )
            val profile = SubscriptionImportParser.parseAccessProfileCandidates(
                candidates = candidates,
                manifestVerifier = TransportManifestTrust.verifier(context),
                expectedManifestRevision = expectedManifestRevision,
                minimumGeneratedAtEpochSeconds = previousManifestFloor,
                requireSignedTransportManifest = signedBootstrap,
            )
            // Anything other than a route subscription is rejected, as is an unsigned one when a
            // signature was required. Both failures go to the generic failure message.
            if (profile !is ImportedAccessProfile.SvobodaRoutes ||
                (signedBootstrap && profile.manifestRevision == null)
            ) {
                throw IllegalArgumentException("The saved source did not return a valid route subscription.")
            }
            if (startupAutoRefresh) {
                // Wait up to 30 s for a pending connect or disconnect to settle.
                var waitIterations = 0
                // This loop also stops on cancellation or timeout. If the VPN is still in
                // transition after that, the beforeCommit check rejects the commit.
                while (refreshJob.isActive &&
                    waitIterations < MaxStartupRefreshStateWaitIterations &&
                    context.readCurrentVpnStatus().state in OperationalVpnStates
                ) {
                    delay(500L)
                    waitIterations++
                }
            }
            // The profile is committed only if this job is still active, the VPN is not
            // mid-transition and, for a manual refresh, no connect or disconnect intent arrived
            // after the snapshot. A false result leaves the saved access unchanged and reports a
            // deferral.
            if (!SubscriptionStore.acceptRefresh(
                    context = context,
                    ticket = refreshTicket,
                    sourceUrl = sourceUrl,
                    profile = profile,
                    beforeCommit = {
                        refreshJob.isActive &&
                            (startupAutoRefresh ||
                                SvobodaVpnService.isConnectionIntentCurrent(intentVersion)) &&
                            context.readCurrentVpnStatus().state !in OperationalVpnStates
                    },
                )
            ) {
                return@withContext null
            }
            SubscriptionStore.uiSnapshot(context)
        } ?: run {
            if (!startupAutoRefresh) {
                statusMessageState.value = "Refresh deferred because the connection or subscription changed."
            }
            return
        }
        val preferredNode = primaryNode(snapshot.nodes, snapshot.selectedId)
        val routeTitle = preferredNode?.title ?: "route"

        // Restart only if the VPN was up before the refresh and nothing changed since: no new
        // request, the same intent, and still connected or interrupted.
        val shouldRestart = wasConnected &&
            activeRequestState.value == null &&
            SvobodaVpnService.isConnectionIntentCurrent(intentVersion) &&
            context.readCurrentVpnStatus().state in setOf(
                VpnState.Connected,
                VpnState.Interrupted,
            )

        if (shouldRestart) {
            VpnStatusStore.write(context, VpnState.Connecting, "Restarting $routeTitle...")
            vpnStatusState.value = context.readCurrentVpnStatus()
            vpnActionScope.requestRouteRestart(
                context = context,
                vpnStatusState = vpnStatusState,
                activeRequestState = activeRequestState,
                statusMessageState = statusMessageState,
                routeTitle = routeTitle,
                intentVersion = intentVersion,
                successMessage = "Subscription refreshed. VPN reconnected.",
                failureMessage = "Subscription refreshed, but VPN restart failed.",
            )
        } else if (!startupAutoRefresh) {
            statusMessageState.value = "Refreshed ${snapshot.nodes.size} routes."
        }
    } catch (cancelled: CancellationException) {
        if (!startupAutoRefresh) {
            statusMessageState.value = "Subscription refresh cancelled."
        }
        // Cancellation is rethrown so the caller's coroutine ends normally. This catch must stay
        // ahead of the generic Exception catch.
        throw cancelled
    } catch (error: CanonicalDownloadFailure) {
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
        if (startupAutoRefresh) {
            // Clear the slot only if it still holds this job. A manual refresh may have replaced
            // it.
            if (subscriptionRefreshJobState.value === refreshJob) {
                subscriptionRefreshJobState.value = null
            }
        } else {
            // Only the manual path owns the write fence, so only it releases the fence.
            writeFence?.let(SubscriptionStore::finishProfileWrite)
            subscriptionRefreshingState.value = false
        }
    }
}
