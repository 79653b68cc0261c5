/*
 * Runs the VPN service: it starts a tunnel through an in-process engine, confirms that traffic
 * flows, watches it, and tears it down. onStartCommand passes a connection-intent token to
 * connect, which runs runStart on a worker thread. runStart loads the startup profile and either
 * starts an Adobovs profile directly or searches routes in startRoutes. Each route there goes
 * through a url-test answer, a payload probe, a tunnel and the health gate, and the route list may
 * be refreshed once mid-search. After a success, monitorEstablished watches the tunnel, and
 * interruptAndRecover reruns the start as a Recovery journey. Two companion fences,
 * connectionIntent and startupAttempts, abort superseded work through requireCurrent and
 * withCurrent. The companion also holds the single worker, engine and tun, plus the startOutcome
 * that restartDirect polls.
 */
package digital.svoboda.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.ContextCompat
import digital.svoboda.android.R
import java.util.concurrent.CancellationException
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import digital.svoboda.android.diagnostics.LocalStartupAttempt
import digital.svoboda.android.diagnostics.StartupDiagnosticCapture
import digital.svoboda.android.diagnostics.VariantDiagnosticLab
import digital.svoboda.android.diagnostics.WireFailure
import digital.svoboda.android.diagnostics.WireJourneyKind
import digital.svoboda.android.diagnostics.WireResult
import digital.svoboda.android.diagnostics.WireStage
import digital.svoboda.android.subscription.AdobovsProfile
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.subscription.SubscriptionImportParser
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.TransportManifestTrust
import digital.svoboda.android.subscription.crossNodeJitterMillis
import digital.svoboda.android.subscription.isSameFailoverNode
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OutboundPayloadProbe
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

/**
 * The app's Android VPN service. Every start, restart and stop begins a new connection intent,
 * so work begun for an older one (a status write, a restart) finds itself superseded.
 */
class SvobodaVpnService : VpnService(), PlatformInterface {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action stops only this start id.
        when (intent?.action) {
            ACTION_START, SERVICE_INTERFACE -> {
                // Always-on VPN starts the service with SERVICE_INTERFACE and no intent of ours.
                val token = intent.getLongExtra(EXTRA_INTENT, -1L).takeIf { it >= 0 } ?: connectionIntent.begin()
                // Foreground starts must call startForeground promptly; with no title extra the
                // notification reads "Connecting VPN".
                startForeground(NOTIFICATION_ID, notification(intent.getStringExtra(EXTRA_TITLE)))
                // hasExtra keeps a missing request time apart from zero. Always-on starts carry
                // none and report null.
                val requestedAt = if (intent.hasExtra(EXTRA_REQUESTED_AT)) intent.getLongExtra(EXTRA_REQUESTED_AT, 0L) else null
                connect(token, requestedAt)
            }
            // A stop without a token uses the current snapshot, so its Disconnected status is
            // still written.
            ACTION_STOP -> stopTunnel(intent.getLongExtra(EXTRA_INTENT, connectionIntent.snapshot()))
            else -> stopSelf(startId)
        }
        // Android does not recreate the service after its process dies.
        return START_NOT_STICKY
    }

    /**
     * Beginning a new intent makes the running start or monitor fail its next currency check.
     */
    override fun onRevoke() {
        // Another VPN took over or the user revoked the permission.
        stopTunnel(connectionIntent.begin())
    }

    /**
     * No status is written here; stopTunnel or the start path has already done so.
     */
    override fun onDestroy() {
        // Only a stop, a revoke or a failed start ends the service; its engine and tunnel end with it.
        startupAttempts.cancel()
        worker?.interrupt()
        closeRuntime()
        super.onDestroy()
    }

    /** Runs the start on its own thread; an older start or monitor is cancelled first. */
    private fun connect(token: Long, requestedAt: Long?) {
        // A new attempt id fences out the previous start's attempt.
        val attemptId = startupAttempts.begin()
        val previous = worker
        worker = thread(name = "svoboda-vpn-start", isDaemon = true) {
            // The interrupt and the join of up to STOP_JOIN_MILLIS run on the new thread, so
            // onStartCommand returns at once. They also keep two starts from sharing the engine
            // and tun.
            previous?.interrupt()
            previous?.join(STOP_JOIN_MILLIS)
            val connected = runStart(token, attemptId, requestedAt, WireJourneyKind.Connect, StartupHealthGate.ColdStartBudgetMillis)
            // The monitor runs on this same worker thread, so a later stop's interrupt reaches it.
            if (connected) {
                monitorEstablished(token, attemptId)
            } else if (connectionIntent.isCurrent(token)) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * One startup journey: profile, route choice with fallback, tunnel and health gate. Answers
     * true when a route connected; the outcome is kept for restartDirect.
     */
    private fun runStart(
        token: Long,
        attemptId: Long,
        requestedAt: Long?,
        kind: WireJourneyKind,
        budgetMillis: Long,
    ): Boolean {
        val attempt = LocalStartupAttempt()
        val run = StartupDiagnosticCapture.startRun(requestedAt, kind)
        // One deadline for the whole journey, shared by the url-test wait, the route search and
        // every health gate.
        val deadline = HealthyTunnelElapsedRealtime() + budgetMillis
        var connected = false
        try {
            requireCurrent(token, attemptId)
            // A recovery keeps the Interrupted status that interruptAndRecover wrote until it
            // connects or fails.
            if (kind != WireJourneyKind.Recovery) {
                connectionIntent.withCurrent(token) {
                    VpnStatusStore.write(this, VpnState.Connecting, "Connecting VPN...")
                }
            }
            // A posture flag that cannot be read is recorded as false. interruptAndRecover later
            // reads lockdown from this record.
            VpnStatusStore.writeSafetyPosture(
                this,
                VpnSafetyPosture(
                    checked = true,
                    alwaysOn = runCatching { isAlwaysOn }.getOrDefault(false),
                    lockdownEnabled = runCatching { isLockdownEnabled }.getOrDefault(false),
                ),
            )
            attempt.stage = LocalStartupAttempt.Stage.Cleanup
            // Clears any engine or tun left by an earlier journey before this one builds its own.
            closeRuntime()
            attempt.stage = LocalStartupAttempt.Stage.Profile
            val profile = SubscriptionStore.startupProfile(this)
            attempt.profileLoaded(profile.serviceClass)
            VariantDiagnosticLab.prepareForStartup(this, profile)
            val adobovs = profile.profile
            // An Adobovs profile is started as a single route. Otherwise the route search runs,
            // and a null title from either path means nothing connected.
            val title = if (adobovs != null) {
                startAdobovs(adobovs, token, attemptId, attempt, deadline)
            } else {
                startRoutes(profile, token, attemptId, attempt, run, deadline)?.let { node ->
                    SubscriptionStore.recordConnectedNode(this, node.id)
                    node.title
                }
            }
            // The connect may have taken long, so currency is checked again before any status is
            // written.
            requireCurrent(token, attemptId)
            if (title == null) {
                failStart(token, attempt, run)
                return false
            }
            attempt.stage = LocalStartupAttempt.Stage.Completing
            // connected is set only inside this block, so the finally keeps the runtime only when
            // the Connected status was written for this token.
            connectionIntent.withCurrent(token) {
                VpnStatusStore.write(this, VpnState.Connected, "Connected to $title.")
                physicalDiagnosticRequests = true
                connected = true
            }
            // Clears a notice left by an earlier interruption.
            notificationManager().cancel(INTERRUPTION_NOTIFICATION_ID)
            notificationManager().notify(NOTIFICATION_ID, ongoingNotification("Connected to $title"))
            StartupDiagnosticCapture.finishRun(run, failed = false)
            return true
        } catch (_: InterruptedException) {
            // A cancelled journey is recorded as cancelled, not failed, and writes no failure
            // status.
            StartupDiagnosticCapture.finishRun(run, failed = false, cancelled = true)
        } catch (_: CancellationException) {
            StartupDiagnosticCapture.finishRun(run, failed = false, cancelled = true)
        } catch (error: Exception) {
            Log.w(TAG, "VPN start failed", error)
            failStart(token, attempt, run)
        } finally {
            // A stop leaves this thread the worker; a newer start cleans up for itself.
            if (!connected && (startupAttempts.isCurrent(attemptId) || worker === Thread.currentThread())) closeRuntime()
            // Recorded on every exit, cancellation included. restartDirect matches it by token.
            startOutcome = token to connected
        }
        // Reached only through one of the catch blocks.
        return false
    }

    private fun failStart(token: Long, attempt: LocalStartupAttempt, run: StartupDiagnosticCapture.Run?) {
        // The runtime is closed before the failure status goes out, so the UI never shows a
        // failure while a tunnel is still up.
        closeRuntime()
        try {
            connectionIntent.withCurrent(token) {
                VpnStatusStore.writeStartupFailure(this, TUNNEL_UNAVAILABLE_MESSAGE, attempt.report())
            }
        } catch (_: CancellationException) {
            // A newer start or stop owns the status.
        }
        StartupDiagnosticCapture.finishRun(run, failed = true)
    }

    /**
     * Routes in startup order, the engine's url-test answer first; each transferred route is
     * confirmed through the tunnel. Null when none connected before the deadline.
     */
    private fun startRoutes(
        initial: SubscriptionStore.StartupProfile,
        token: Long,
        attemptId: Long,
        attempt: LocalStartupAttempt,
        run: StartupDiagnosticCapture.Run?,
        startDeadline: Long,
    ): ImportedVlessNode? {
        // profile and deadline can be replaced once by a route-list refresh. refreshChecked allows
        // at most one refresh per call.
        var profile = initial
        var deadline = startDeadline
        // Counts routes whose tunnel started but was confirmed to carry no traffic; routes whose
        // engine did not start are not counted.
        var confirmedNoTraffic = 0
        var refreshChecked = false
        while (true) {
            val ordered = startupRoutesAcrossNodes(profile.candidates)
            if (ordered.isEmpty()) return null
            attempt.stage = LocalStartupAttempt.Stage.Configuration
            // Tags map to routes and tagOf maps routes back to tags, so the probe, payload
            // measurements and tunnel config all name the same outbound.
            val tags = ordered.withIndex().associate { (index, node) -> routeTag(node, index) to node }
            val tagOf = tags.entries.associate { (tag, node) -> node to tag }
            // The engine runs without a tun so the url-test group and payload probes can reach
            // every outbound before any VPN interface exists.
            startEngine(engineConfig(tags, URL_TEST_TAG, tun = false), tun = false)
            val fastest = StartupRouteProbe(URL_TEST_TAG, tags)
                .awaitFirstResponse(minOf(StartupProbeRequestMillis, deadline - HealthyTunnelElapsedRealtime()))
            requireCurrent(token, attemptId)
            // For example, ordered A, B, C with B fastest gives B, A, C, and no route is tried
            // twice.
            val routes = listOfNotNull(fastest) + ordered.filter { it != fastest }
            // A concurrent set, so cancelProbes can cancel measurements still in flight from
            // another thread.
            val probes = ConcurrentHashMap.newKeySet<OutboundPayloadProbe>()
            var lastNode: ImportedVlessNode? = null
            // Routes not yet rejected, counted down through onRejected.
            var remaining = routes.size
            var refreshed: SubscriptionStore.StartupProfile? = null
            val selected = try {
                firstVerifiedStartupRoute(
                    candidates = routes,
                    deadlineMillis = deadline,
                    nowMillis = WinnerElapsedRealtimeClock,
                    requireCurrent = { requireCurrent(token, attemptId) },
                    probe = { node, _ -> probePayload(node, tagOf.getValue(node), profile, run, probes) },
                    onRejected = { remaining -= 1 },
                    cancelProbes = { probes.forEach { PayloadProbeCancel(it)() } },
                ) { node ->
                    lastNode?.takeIf { !it.isSameFailoverNode(node) }?.let { HealthyTunnelSleep(crossNodeJitterMillis()) }
                    lastNode = node
                    // Position is 1-based, for example 2 of 3.
                    attempt.beginRoute(node, routes.indexOf(node) + 1, routes.size)
                    val diagnostic = StartupDiagnosticCapture.begin(
                        profile.manifestFloor,
                        node,
                        System.currentTimeMillis() / 1_000,
                        run,
                    )
                    val confirmed = confirmRoute(tags, tagOf.getValue(node), token, attemptId, attempt, diagnostic, deadline)
                    if (confirmed == true) {
                        true
                    } else {
                        // A route whose engine did not start is rejected without a traffic verdict.
                        if (confirmed == false) confirmedNoTraffic += 1
                        attempt.stage = LocalStartupAttempt.Stage.Cleanup
                        // The failed tunnel engine is closed before anything else runs. If it will
                        // not close, the whole search aborts.
                        closeRouteRuntimeBeforeFallback({ closeEngine() }, { releaseTun() })
                        // onRejected counts this route off once it is rejected, so it is left out here.
                        if (!refreshChecked && StartupHealthGate.shouldCheckForNewRoutes(confirmedNoTraffic, remaining - 1)) {
                            refreshChecked = true
                            // A newer route list replaces the rest of this search, from a closed runtime.
                            refreshed = recoveryRefresh(profile, token, attemptId, deadline)
                            // Throwing is the only way out of firstVerifiedStartupRoute. The
                            // runtime is already closed, so no engine is restarted.
                            if (refreshed != null) throw RoutesRefreshed()
                        }
                        // Restores the tunless engine so the remaining routes can still be
                        // payload-probed.
                        startEngine(engineConfig(tags, URL_TEST_TAG, tun = false), tun = false)
                        false
                    }
                }
            } catch (_: RoutesRefreshed) {
                // Non-null here, because RoutesRefreshed is thrown only after a non-null refresh.
                profile = checkNotNull(refreshed)
                // The refreshed profile joins this run's diagnostics, and its routes get at least
                // the cold start's refresh reserve.
                profile.reportProfile?.let { report -> run?.session?.admitRelated(run, report) }
                // maxOf only lengthens the deadline, never shortens it.
                deadline = maxOf(deadline, HealthyTunnelElapsedRealtime() + StartupHealthGate.ColdStartRefreshReserveMillis)
                // Loops to rebuild tags, engine and url-test answer from the refreshed candidates.
                continue
            }
            return selected
        }
    }

    /**
     * Control-flow signal that carries the search out to the catch in startRoutes.
     */
    private class RoutesRefreshed : RuntimeException()

    /** The engine's own payload transfer through one route's outbound, before any tunnel. */
    private fun probePayload(
        node: ImportedVlessNode,
        tag: String,
        profile: SubscriptionStore.StartupProfile,
        run: StartupDiagnosticCapture.Run?,
        probes: MutableSet<OutboundPayloadProbe>,
    ): StartupProbeOutcome {
        val floor = profile.manifestFloor
        /**
         * Diagnostics are kept only when both a run and a manifest floor exist.
         */
        val diagnostic = if (run != null && floor != null) run.session.beginProbe(run, floor, node) else null
        /**
         * Registered so cancelProbes can reach it, and removed in finally however the measurement
         * ends.
         */
        val payload = OutboundPayloadProbe().also(probes::add)
        val result = try {
            payload.measure(tag, TunnelPayloadSource.Download.url, VPN_STARTUP_PAYLOAD_BYTES.toLong(), false, 1)
        } catch (error: Exception) {
            // A measurement that throws counts as an engine failure, and the route is neither kept
            // nor rejected on that basis.
            diagnostic?.finish(WireResult.Unknown, WireStage.Unknown, WireFailure.Engine, null)
            return StartupProbeOutcome.Inconclusive
        } finally {
            probes.remove(payload)
        }
        val stage = WireStage.fromOutboundProbe(result.stage)
        val failure = result.failure?.takeIf { it.isNotEmpty() }
            ?.let { wire -> WireFailure.entries.firstOrNull { it.wire == wire } ?: WireFailure.Io }
        /**
         * Clamped so a byte count above Int.MAX_VALUE still fits the diagnostic.
         */
        val bytes = result.receivedBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val outcome = when {
            // Both conditions are needed: for example, no failure but fewer bytes than
            // VPN_STARTUP_PAYLOAD_BYTES falls to Rejected.
            failure == null && result.receivedBytes >= VPN_STARTUP_PAYLOAD_BYTES -> StartupProbeOutcome.Transferred
            // An engine or offline failure says nothing about the route itself.
            failure == WireFailure.Engine || failure == WireFailure.Offline -> StartupProbeOutcome.Inconclusive
            else -> StartupProbeOutcome.Rejected
        }
        diagnostic?.finish(
            when (outcome) {
                StartupProbeOutcome.Transferred -> WireResult.Success
                StartupProbeOutcome.Rejected -> WireResult.Failure
                StartupProbeOutcome.Inconclusive -> WireResult.Unknown
            },
            stage,
            failure,
            bytes,
        )
        return outcome
    }

    /**
     * Starts the tunnel through one route and waits for its health. False only when the route is
     * confirmed to carry no traffic, null when the route's engine did not start; a tunnel whose
     * failure cannot be measured keeps the route the payload probe verified.
     */
    private fun confirmRoute(
        tags: Map<String, ImportedVlessNode>,
        tag: String,
        token: Long,
        attemptId: Long,
        attempt: LocalStartupAttempt,
        diagnostic: StartupDiagnosticCapture.Attempt?,
        deadline: Long,
    ): Boolean? {
        attempt.stage = LocalStartupAttempt.Stage.Tunnel
        try {
            // Closes the previous engine and tun first. A close failure throws
            // IllegalStateException, is caught below, and yields null.
            closeRouteRuntimeBeforeFallback({ closeEngine() }, { releaseTun() })
            startEngine(engineConfig(tags, tag, tun = true), tun = true)
        } catch (error: InterruptedException) {
            diagnostic?.cancel()
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "VPN route did not start", error)
            diagnostic?.unknown(WireFailure.Engine)
            return null
        }
        return passesHealthGate(token, attemptId, attempt, diagnostic, deadline)
    }

    private fun passesHealthGate(
        token: Long,
        attemptId: Long,
        attempt: LocalStartupAttempt,
        diagnostic: StartupDiagnosticCapture.Attempt?,
        deadline: Long,
    ): Boolean {
        attempt.stage = LocalStartupAttempt.Stage.Checking
        val probe = AndroidTunnelHealthProbe(this)
        var sawTraffic = false
        val health = try {
            // Each route gets RouteAttemptBudgetMillis but never runs past the journey's overall
            // deadline. Checks stop once either fence moves.
            StartupHealthGate.waitUntil(
                deadlineMillis = HealthyTunnelElapsedRealtime() + StartupHealthGate.RouteAttemptBudgetMillis,
                nowMillis = HealthyTunnelElapsedRealtime,
                sleepMillis = HealthyTunnelSleep,
                shouldContinue = { startupAttempts.isCurrent(attemptId) && connectionIntent.isCurrent(token) },
                check = { remaining ->
                    tunnelHealthFailClosedOnInterrupt {
                        // Payload is required, and each check may use only the time left in the
                        // gate.
                        probe.check(measureInternetUnderlay = true, budgetMillis = remaining, requirePayload = true)
                    }
                },
                overallDeadlineMillis = deadline,
                onAttempt = { _, health ->
                    attempt.latestHealth = health
                    diagnostic?.observe(health)
                    sawTraffic = sawTraffic || health.hasTrafficProgress
                },
            )
        } catch (error: InterruptedException) {
            diagnostic?.cancel()
            throw error
        }
        // requireCurrent throws if a fence moved. If only the interrupt flag is set while both
        // fences are current, the result is still recorded.
        if (!startupAttempts.isCurrent(attemptId) || Thread.currentThread().isInterrupted) {
            diagnostic?.cancel()
            requireCurrent(token, attemptId)
        }
        diagnostic?.complete(health)
        // Any result short of confirmed no-traffic passes. For example, an unhealthy tunnel that
        // showed traffic progress keeps the route.
        return health.isHealthy || !StartupHealthGate.confirmedNoTraffic(health, sawTraffic)
    }

    private fun startAdobovs(
        profile: AdobovsProfile,
        token: Long,
        attemptId: Long,
        attempt: LocalStartupAttempt,
        deadline: Long,
    ): String? {
        // One route, so there is no fallback and no payload probe. An engine start failure throws
        // to runStart and becomes failStart.
        attempt.beginRoute(null, 1, 1)
        attempt.stage = LocalStartupAttempt.Stage.Tunnel
        startEngine(adobovsConfig(profile), tun = true)
        return profile.title.takeIf { passesHealthGate(token, attemptId, attempt, null, deadline) }
    }

    /**
     * Fetches the saved source again and keeps it only when it moves the same scope forward.
     */
    private fun recoveryRefresh(
        before: SubscriptionStore.StartupProfile,
        token: Long,
        attemptId: Long,
        deadline: Long,
    ): SubscriptionStore.StartupProfile? {
        // Without a saved source there is nothing to refetch.
        val source = before.source ?: return null
        // Skipped when less than EarlyRefreshBudgetMillis remains before the deadline.
        if (deadline - HealthyTunnelElapsedRealtime() < StartupHealthGate.EarlyRefreshBudgetMillis) return null
        // Without a ticket, no refresh is attempted.
        val ticket = SubscriptionStore.beginProfileRefresh() ?: return null
        // Any failure gives null and the search carries on, except that interruption and
        // cancellation are rethrown.
        return runCatching {
            // The refresh must be signed and at least as new as the saved manifest's revision and
            // content floor, from known origins.
            val policy = SubscriptionStore.savedManifestPolicy(this, source)
            val trust = TransportManifestTrust.verifier(this)
            val bodies = SubscriptionImportParser.loadInputCandidatesWithOrigins(
                input = source,
                requireSignedManifest = true,
                knownOrigins = policy.origins,
                manifestVerifier = trust,
                minimumManifestRevision = policy.revision,
                minimumManifestContentFloor = policy.contentFloor,
                clientMetadata = { target -> SubscriptionClientMetadata.headerFor(this, target) },
                // Downloaded outside the tunnel (its runtime is closed), within this start.
                recoveryNetwork = getSystemService(ConnectivityManager::class.java)?.activeNetwork,
                recoveryDeadlineMillis = deadline,
                checkCancellation = { requireCurrent(token, attemptId) },
            )
            // Only a route-list profile can replace the current search; any other kind gives null.
            val replacement = SubscriptionImportParser.parseAccessProfileCandidates(
                bodies = bodies,
                manifestVerifier = trust,
                minimumManifestRevision = policy.revision,
                minimumManifestContentFloor = policy.contentFloor,
                requireSignedManifest = true,
            ) as? ImportedAccessProfile.SvobodaRoutes
            replacement?.let {
                // The predicate lets acceptance recheck both fences at the moment it commits.
                SubscriptionStore.acceptRecoveryRefresh(this, ticket, before, it) {
                    connectionIntent.isCurrent(token) && startupAttempts.isCurrent(attemptId)
                }
            }
        }.onFailure { if (it is InterruptedException || it is CancellationException) throw it }.getOrNull()
    }

    /**
     * Watches the established tunnel: path hints between full checks, a failed full check is
     * confirmed once more, and a confirmed failure interrupts and recovers the connection.
     */
    private fun monitorEstablished(token: Long, attemptId: Long) {
        val probe = AndroidTunnelHealthProbe(this)
        // Path hints are used only on API 30 (R) and later.
        val canCheckPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val pathResponds = HealthMonitorHttpsResponseCheck(probe)
        var untilFullCheck = EstablishedHealthSchedule.FullIntervalMillis
        var confirming = false
        try {
            while (startupAttempts.isCurrent(attemptId) && connectionIntent.isCurrent(token)) {
                // The schedule picks the next sleep from the time left to a full check and whether
                // a failure is being confirmed.
                val delay = EstablishedHealthSchedule.delayMillis(untilFullCheck, confirming, canCheckPath)
                HealthyTunnelSleep(delay)
                untilFullCheck -= delay
                requireCurrent(token, attemptId)
                // A deferred full check leaves the countdown running.
                if (EstablishedHealthSchedule.deferFullCheck(untilFullCheck, confirming, canCheckPath, pathResponds)) continue
                untilFullCheck = EstablishedHealthSchedule.FullIntervalMillis
                val health = tunnelHealthFailClosedOnInterrupt { probe.check(measureInternetUnderlay = true) }
                requireCurrent(token, attemptId)
                // For example, a run of healthy, failed, failed recovers on the second failure,
                // while healthy, failed, healthy only resets confirming.
                if (health.isHealthy || !StartupHealthGate.confirmedNoTraffic(health, sawTraffic = false)) {
                    confirming = false
                } else if (!confirming) {
                    confirming = true
                } else {
                    // Returns because the recovery runs its own nested monitor.
                    interruptAndRecover(token, attemptId)
                    return
                }
            }
        } catch (_: InterruptedException) {
            // A stop or a newer start ended the monitor.
        } catch (_: CancellationException) {
            // A stop or a newer start ended the monitor.
        }
    }

    private fun interruptAndRecover(token: Long, attemptId: Long) {
        // Read from the posture runStart recorded, which chooses between the blocked and the
        // direct message.
        val lockdown = VpnStatusStore.readSafetyPosture(this).lockdownEnabled
        connectionIntent.withCurrent(token) {
            // Physical-network bypass ends with the lost tunnel.
            physicalDiagnosticRequests = false
            VpnStatusStore.write(this, VpnState.Interrupted, protectionLostMessage(lockdown))
        }
        notificationManager().notify(
            INTERRUPTION_NOTIFICATION_ID,
            Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.vpn_interruption_title))
                .setContentText(getString(if (lockdown) R.string.vpn_interruption_blocked else R.string.vpn_interruption_direct))
                .setAutoCancel(true)
                .build(),
        )
        // A superseded attempt leaves recovery to whoever replaced it.
        if (!startupAttempts.isCurrent(attemptId)) return
        val recovery = startupAttempts.begin()
        // Recovery runs on this same thread under a fresh attempt id and its own budget. On
        // success it monitors again.
        if (runStart(token, recovery, null, WireJourneyKind.Recovery, StartupHealthGate.EstablishedRecoveryBudgetMillis)) {
            monitorEstablished(token, recovery)
        } else if (connectionIntent.isCurrent(token)) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopTunnel(token: Long) {
        // Cancelling and interrupting first stops any start or monitor before the runtime is
        // closed under it.
        startupAttempts.cancel()
        worker?.interrupt()
        closeRuntime()
        physicalDiagnosticRequests = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        try {
            // Disconnected is written only for the current token; a newer start's status is left
            // alone.
            connectionIntent.withCurrent(token) {
                VpnStatusStore.write(this, VpnState.Disconnected, "VPN is disconnected.")
            }
        } catch (_: CancellationException) {
            // A newer start owns the status.
        }
    }

    private fun requireCurrent(token: Long, attemptId: Long) {
        // Both fences are checked: a newer start or stop moves the first, a newer attempt or
        // cancel moves the second.
        connectionIntent.requireCurrent(token)
        startupAttempts.requireCurrent(attemptId)
    }

    /** The engine calls back for its tun: the VPN interface for the tun inbound it was given. */
    override fun openTun(options: TunOptions): Int {
        // Routes all IPv4 traffic, and only the options' IPv4 addresses are added.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(options.mtu)
            .addRoute("0.0.0.0", 0)
            // The app's own sockets may still bind to physical networks (physicalDiagnosticRequests).
            .allowBypass()
        val addresses = options.inet4Address
        while (addresses.hasNext()) {
            // Each entry is read as address/prefix text, split at the first slash.
            val (address, prefix) = addresses.next().split('/', limit = 2)
            builder.addAddress(address, prefix.toInt())
        }
        // A null interface becomes an exception inside the engine's start.
        val established = builder.establish() ?: throw IllegalStateException("Android did not establish the VPN interface.")
        // Stored so startEngine can tell whether a tun was opened.
        tun = established
        return established.fd
    }

    private fun startEngine(config: String, tun: Boolean) {
        val service = Libbox.newService(config, this)
        // With a tun config, the engine calls openTun back during this start.
        service.start()
        // The engine is stored only after start returns, so a start that throws leaves no engine
        // recorded.
        engine = service
        // Companion.tun is the stored interface, not the parameter. A tun config that opened none
        // is torn down.
        if (tun && Companion.tun == null) {
            closeRuntime()
            throw IllegalStateException("The engine opened no tunnel.")
        }
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notification(title: String?): Notification =
        ongoingNotification(title?.let { "Connecting to $it" } ?: "Connecting VPN")

    private fun ongoingNotification(text: String): Notification {
        val manager = notificationManager()
        // Recreating an existing channel leaves it unchanged, so this runs on every call.
        manager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_START = "digital.svoboda.android.vpn.START"
        private const val ACTION_STOP = "digital.svoboda.android.vpn.STOP"
        private const val EXTRA_INTENT = "connection_intent"
        private const val EXTRA_REQUESTED_AT = "requested_at"
        private const val EXTRA_TITLE = "title"
        private const val NOTIFICATION_CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val INTERRUPTION_NOTIFICATION_ID = 2
        /**
         * Longest wait for a previous start thread before the next one begins.
         */
        private const val STOP_JOIN_MILLIS = 2_000L
        private const val TAG = "SvobodaVpnService"
        /**
         * How often restartDirect polls startOutcome.
         */
        private const val RESTART_POLL_MILLIS = 250L
        internal const val TUNNEL_UNAVAILABLE_MESSAGE = "The VPN tunnel could not be started."

        private val connectionIntent = ConnectionIntentFence()
        private val startupAttempts = StartupAttemptFence()

        /** One service runs per process: its start thread, engine and tunnel live here. */
        @Volatile
        private var worker: Thread? = null

        @Volatile
        private var engine: BoxService? = null

        @Volatile
        private var tun: ParcelFileDescriptor? = null

        /**
         * The field is cleared before closing, so a second caller returns at once. A close failure
         * propagates to the caller.
         */
        @Synchronized
        private fun closeEngine() {
            val running = engine ?: return
            engine = null
            running.close()
        }

        /**
         * Close failures of the interface are swallowed.
         */
        @Synchronized
        private fun releaseTun() {
            val established = tun ?: return
            tun = null
            runCatching { established.close() }
        }

        private fun closeRuntime() {
            // The tun is released even when the engine fails to close, unlike in
            // closeRouteRuntimeBeforeFallback.
            runCatching { closeEngine() }.onFailure { Log.w(TAG, "The VPN engine did not close", it) }
            releaseTun()
        }

        /** The connection intent whose start ended last, and whether it connected. */
        @Volatile
        private var startOutcome: Pair<Long, Boolean>? = null

        /** Set while the running tunnel lets this app's sockets bind to physical networks. */
        @Volatile
        internal var physicalDiagnosticRequests = false

        /** requestedAt is the elapsed-realtime of the user's request, kept for the startup report. */
        fun startDirect(context: Context, requestedAt: Long?) {
            // Begins a new intent unconditionally, superseding any start or stop in progress.
            start(context, connectionIntent.begin(), requestedAt, null)
        }

        /**
         * Restarts only if no start or stop came after expectedIntent, then waits until the new
         * start connects (true), fails, is superseded or runs out of its budget (false).
         */
        suspend fun restartDirect(context: Context, title: String, expectedIntent: Long): Boolean {
            val token = try {
                // Throws when a start or stop has come after expectedIntent, which answers false
                // without starting.
                connectionIntent.beginIfCurrent(expectedIntent)
            } catch (_: CancellationException) {
                return false
            }
            start(context, token, SystemClock.elapsedRealtime(), title)
            // The same cold-start budget as the start, counted from here.
            val deadline = SystemClock.elapsedRealtime() + StartupHealthGate.ColdStartBudgetMillis
            while (connectionIntent.isCurrent(token) && SystemClock.elapsedRealtime() < deadline) {
                // Only this token's outcome counts. A stale outcome from an earlier intent is
                // ignored.
                startOutcome?.takeIf { it.first == token }?.let { return it.second }
                delay(RESTART_POLL_MILLIS)
            }
            return false
        }

        fun stop(context: Context) {
            // The new intent supersedes a running start at once, before the service even receives
            // the stop.
            val token = connectionIntent.begin()
            context.startService(
                Intent(context, SvobodaVpnService::class.java)
                    .setAction(ACTION_STOP)
                    .putExtra(EXTRA_INTENT, token),
            )
        }

        fun connectionIntentSnapshot(): Long = connectionIntent.snapshot()

        fun isConnectionIntentCurrent(expected: Long): Boolean = connectionIntent.isCurrent(expected)

        /** True while any VPN network is up (only one VPN runs at a time on Android). */
        fun isSystemVpnActive(context: Context): Boolean = runCatching {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivity.allNetworks.any { network ->
                connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)

        fun allowsPhysicalDiagnosticRequests(): Boolean = physicalDiagnosticRequests

        private fun start(context: Context, token: Long, requestedAt: Long?, title: String?) {
            val intent = Intent(context, SvobodaVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_INTENT, token)
            requestedAt?.let { intent.putExtra(EXTRA_REQUESTED_AT, it) }
            title?.let { intent.putExtra(EXTRA_TITLE, it) }
            // A foreground start obliges onStartCommand to call startForeground.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}

/**
 * Closes a route's engine before its platform state. If the close fails, it throws with the cause
 * and leaves platform state untouched, which aborts the fallback.
 */
fun closeRouteRuntimeBeforeFallback(
    closeService: () -> Unit,
    releasePlatformState: () -> Unit,
) {
    try {
        closeService()
    } catch (error: Throwable) {
        throw IllegalStateException(
            "The previous VPN route did not stop; fallback was aborted.",
            error,
        )
    }
    releasePlatformState()
}
