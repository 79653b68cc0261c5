/*
 * Collects diagnostic measurements of tunnel startup attempts and sends them on a channel,
 * resolving each route through a verified catalog. A process-wide Session is held by
 * StartupDiagnosticCapture. begin creates an Attempt bound to that session and its current
 * generation; the Attempt gathers TunnelHealth observations, and finish, complete, cancel or
 * unknown pass a result to Session.measured. When journeys are not collected, measured sends a
 * Measurement at once. When they are, the measurement is appended to the active Run, and finishRun
 * later packages the run's attempts and probes into one journey measurement. Session state changes
 * under the session's monitor, and clearFailure swaps the generation object so that work started
 * earlier is ignored when it reports back.
 */
package digital.svoboda.android.diagnostics

import android.os.SystemClock
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.vpn.TunnelHealth
import java.util.UUID
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each import transport maps to one wire transport, and NAIVE splits on quic into H3 or H2.
 * Because the when has no else branch, the compiler requires a case for every transport value.
 */
fun ImportedVlessNode.diagnosticTransport(): WireTransport = when (transport) {
    ImportedNodeTransport.VLESS -> WireTransport.RealityTcp
    ImportedNodeTransport.HYSTERIA2 -> WireTransport.Hysteria2Udp
    ImportedNodeTransport.ANYTLS -> WireTransport.AnyTlsTcp
    ImportedNodeTransport.NAIVE -> if (quic) WireTransport.NaiveH3 else WireTransport.NaiveH2
    ImportedNodeTransport.TUIC -> WireTransport.TuicUdp
    ImportedNodeTransport.SHADOWTLS -> WireTransport.ShadowTlsTcp
    ImportedNodeTransport.SHADOWSOCKS -> WireTransport.ShadowsocksTcp
    ImportedNodeTransport.TROJAN -> WireTransport.TrojanTcp
    ImportedNodeTransport.VMESS_WS -> WireTransport.VmessWsTcp
    ImportedNodeTransport.VLESS_GRPC -> WireTransport.VlessGrpcTls
    ImportedNodeTransport.HYSTERIA -> WireTransport.Hysteria1Udp
}

internal object StartupDiagnosticCapture {
    /**
     * Volatile, so threads calling begin or finish without locking see a replaced session.
     * Attempts, runs and probes from the old session then fail the identity checks.
     */
    @Volatile
    var session: Session? = null

    fun startRun(
        requestedAt: Long? = null,
        kind: WireJourneyKind = WireJourneyKind.Automatic,
        connectionId: UUID? = null,
    ): Run? = session?.startRun(requestedAt, kind, connectionId)

    fun finishRun(run: Run?, failed: Boolean, cancelled: Boolean = false) {
        val current = run ?: return
        // A run from a session that has since been replaced is ignored.
        if (session === current.session) current.session.finishRun(current, failed, cancelled)
    }

    fun begin(
        floor: ManifestContentFloor?,
        node: ImportedVlessNode?,
        nowEpochSeconds: Long,
        run: Run? = null,
    ): Attempt? {
        val current = session ?: return null
        // The generation is read before any other step. An attempt created while clearFailure runs
        // therefore keeps the older generation, and measured discards it later.
        val generation = current.captureGeneration()
        // When journeys are collected, each attempt must belong to a run. A run from another
        // session is rejected in either mode.
        if (
            !current.captureEnabled() ||
            (run != null && run.session !== current) ||
            (run == null && current.collectJourneys)
        ) return null
        // Starting a new attempt settles any deferred healthy-transfer sample from the previous
        // attempt, passing false so it does not wait.
        run?.let { if (current.collectJourneys) current.finishTransfer(it, false) }
        // When data is missing, the run is marked incomplete instead of the attempt being silently
        // dropped.
        if (floor == null || node == null || nowEpochSeconds < 0) {
            current.missedAttempt(run)
            return null
        }
        val consent = current.readStandingConsent()
        val route = current.captureRoute(run, floor, node)
        if (route == null) {
            current.missedAttempt(run)
            return null
        }
        // A failing network probe degrades to Unknown. Interruption restores the flag and abandons
        // the attempt instead.
        val network = try {
            current.captureNetwork()
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            return null
        } catch (_: Exception) {
            WireNetwork.Unknown
        }
        // startedAt is on the elapsed-millis clock only when journeys are collected, since only
        // measured reads it and only in that mode.
        return Attempt(
            current,
            route,
            nowEpochSeconds,
            network,
            consent,
            generation,
            run,
            if (current.collectJourneys) current.elapsedMillis() else 0,
        )
    }

    fun finish(
        attempt: Attempt?,
        sampledOwnedNetwork: Boolean,
        result: WireResult,
        stage: WireStage = WireStage.Unknown,
        detail: WireFailure? = null,
    ) {
        // Without journeys, only attempts that sampled the owned network produce a measurement.
        if (attempt == null || (!sampledOwnedNetwork && !attempt.session.collectJourneys)) return
        if (session !== attempt.session) return
        attempt.session.measured(attempt, result, stage, detail)
    }

    /**
     * Only recorded is written under the session's lock, in measured. The other mutable fields
     * change only through observe and complete, with no locking here.
     */
    class Attempt internal constructor(
        internal val session: Session,
        internal val route: CapturedDiagnosticRoute,
        internal val attemptEpochSeconds: Long,
        internal val network: WireNetwork,
        internal val standingConsent: Any?,
        internal val generation: Any,
        internal val run: Run?,
        internal val startedAt: Long,
    ) {
        /**
         * Set once in measured, so each attempt yields at most one measurement.
         */
        internal var recorded = false
        private var sampled = false
        internal var controlBytes: Int? = null
        internal var firstControlByte: Long? = null
        private var canMeasureFailure = false
        private var stage = WireStage.Unknown
        private var failure: WireFailure? = null

        /**
         * sampled and canMeasureFailure stay true once set, and stage only ever moves up to
         * ControlTransfer. failure is overwritten on every call, including with null.
         */
        fun observe(health: TunnelHealth) {
            sampled = sampled || health.sampledOwnedNetwork
            canMeasureFailure = canMeasureFailure || health.canMeasureRouteFailure
            if (health.confirmedDiagnosticStage == WireStage.ControlTransfer) {
                stage = WireStage.ControlTransfer
            }
            if (health.sampledOwnedNetwork) {
                // Keeps the largest control-byte count seen across observations.
                health.controlBytes?.let { controlBytes = maxOf(controlBytes ?: 0, it) }
                // Readiness bytes count as control traffic when journeys are collected;
                // their payload timing is only kept while the tunnel is healthy.
                val readinessElapsed = health
                    .takeIf {
                        session.collectJourneys &&
                            it.readinessBytes > 0
                    }
                    ?.let {
                        controlBytes = maxOf(controlBytes ?: 0, it.readinessBytes)
                        if (it.isHealthy) it.firstVerifiedPayloadByteElapsedMs else null
                    }
                // Keeps the earliest time seen. With 500 stored and a new earliest of 420, the
                // result is 420.
                listOfNotNull(health.firstControlByteElapsedMs, readinessElapsed)
                    .minOrNull()
                    ?.let { firstControlByte = minOf(firstControlByte ?: it, it) }
            }
            failure = health.diagnosticFailure
        }

        /**
         * With a healthy finishing sample and a run, the final verdict waits for the deferred
         * sample. That callback re-observes the sample's final health and calls complete again.
         * Without a run, evaluation continues at once.
         */
        fun complete(health: TunnelHealth) {
            health.finishTransferSample?.takeIf { health.isHealthy }
                ?.let { sample ->
                    if (run != null) {
                        // deferTransfer calls this callback immediately with false when the run is
                        // no longer current, so the attempt still reaches a verdict.
                        session.deferTransfer(run) { healthyRouteChange ->
                            val finalHealth = sample(healthyRouteChange)
                            observe(finalHealth)
                            complete(finalHealth)
                        }
                        return
                    }
                }
            // An unhealthy tunnel whose failure cannot be measured is reported as Unknown,
            // carrying the last failure or Unverified.
            if (!health.isHealthy && !canMeasureFailure) {
                unknown(failure ?: WireFailure.Unverified)
                return
            }
            // Unhealthy means Failure. When journeys are collected, a healthy attempt with no
            // observed first control byte is Unknown rather than Success.
            val result = when {
                !health.isHealthy -> WireResult.Failure
                session.collectJourneys && firstControlByte == null -> WireResult.Unknown
                else -> WireResult.Success
            }
            finish(
                this,
                sampled,
                result,
                stage,
                (failure ?: WireFailure.Unverified).takeIf { result.canExplainStartupFailure },
            )
        }

        fun cancel() {
            finish(this, sampled, WireResult.Cancelled, stage)
        }

        /**
         * Calls measured directly, so this reports even when no owned-network sample was taken. An
         * Engine failure counts as Failure only when journeys are collected, and the stage is
         * reported only in that mode.
         */
        fun unknown(detail: WireFailure? = null) {
            if (StartupDiagnosticCapture.session !== session) return
            val result = if (session.collectJourneys && detail == WireFailure.Engine) {
                WireResult.Failure
            } else {
                WireResult.Unknown
            }
            session.measured(this, result, stage.takeIf { session.collectJourneys } ?: WireStage.Unknown, detail)
        }
    }

    /**
     * The mutable fields are read and written inside the Session's synchronized blocks.
     */
    class Run internal constructor(
        val session: Session,
        val generation: Any,
        val startedAt: Long,
        val kind: WireJourneyKind,
        val connectionId: UUID,
        val standingConsent: Any?,
    ) {
        internal var latestFailure: Measurement? = null
        internal val attempts = mutableListOf<CapturedJourneyAttempt>()
        internal val probes = mutableListOf<CapturedJourneyAttempt>()
        /**
         * Probes begun but not yet finished. They count toward the attempt cap, and finishRun
         * finishes any that remain as cancelled.
         */
        internal val pendingProbes = mutableSetOf<Probe>()
        internal var relatedProfile: AccessReportProfile? = null
        internal var last: Measurement? = null
        internal var firstTraffic: Long? = null
        internal var incomplete = false
        /**
         * Holds at most one deferred healthy-transfer callback. It is taken and cleared before
         * being invoked, so it runs at most once.
         */
        internal var finishHealthyAttempt: ((Boolean) -> Unit)? = null
    }

    class Probe internal constructor(
        val run: Run,
        val route: CapturedDiagnosticRoute,
        val startedMs: Long,
    ) {
        fun finish(result: WireResult, stage: WireStage, detail: WireFailure?, bytes: Int?) {
            if (session !== run.session) return
            run.session.finishProbe(this, result, stage, detail, bytes)
        }
    }

    internal data class Measurement(
        val route: CapturedDiagnosticRoute,
        val attemptEpochSeconds: Long,
        val network: WireNetwork,
        val result: WireResult,
        val stage: WireStage,
        val standingConsent: Any?,
        val controlBytes: Int? = null,
        val journey: CapturedConnectionJourney? = null,
    )

    class Session internal constructor(
        val floor: ManifestContentFloor,
        routeCodesByLocalDigest: Map<String, String>,
        val catalog: VerifierAdmittedDiagnosticCatalog,
        val captureNetwork: () -> WireNetwork,
        val results: SendChannel<Measurement>,
        val captureEnabled: () -> Boolean = { true },
        val readStandingConsent: () -> Any? = { null },
        val collectJourneys: Boolean = false,
        val elapsedMillis: () -> Long = SystemClock::elapsedRealtime,
        private val accessProfile: AccessReportProfile? = null,
    ) {
        val routeCodesByLocalDigest = routeCodesByLocalDigest.toMap()
        // The last run's terminal failure, exposed read-only through terminalFailure and cleared
        // by startRun, clearFailure and takeFailure.
        private val failure = MutableStateFlow<Measurement?>(null)
        // Only one run is active at a time. Starting another replaces it, so later reports for the
        // old run fail the identity checks.
        private var activeRun: Run? = null

        @Volatile
        private var generation = Any()
        val terminalFailure: StateFlow<Measurement?> = failure.asStateFlow()

        fun captureGeneration(): Any = generation

        // A requested start is accepted only if it is not in the future and at most one hour old.
        // With now=5,000,000 and requestedAt=1,000,000 the gap of 4,000,000 ms exceeds 3,600,000,
        // so the run starts at now.
        fun startRun(
            requestedAt: Long? = null,
            kind: WireJourneyKind = WireJourneyKind.Automatic,
            connectionId: UUID? = null,
        ): Run? = synchronized(this) {
            val now = if (collectJourneys) elapsedMillis() else 0L
            val safeStart =
                requestedAt?.takeIf { it in 0..now && now - it <= 60 * 60 * 1_000 } ?: now
            val run = Run(
                this,
                generation,
                safeStart,
                kind,
                connectionId ?: UUID.randomUUID(),
                readStandingConsent(),
            )
            activeRun = run
            // A new run clears the previous run's terminal failure.
            failure.value = null
            run
        }

        @Synchronized
        fun missedAttempt(run: Run?) {
            if (collectJourneys && run != null && activeRun === run) run.incomplete = true
        }

        // Keeps at most one related profile per run, and only when this session's own access
        // profile admits it.
        @Synchronized
        fun admitRelated(run: Run, profile: AccessReportProfile) {
            if (
                !collectJourneys ||
                activeRun !== run ||
                run.generation !== generation ||
                !captureEnabled()
            ) return
            if (!(accessProfile?.admitsRelated(profile) ?: false) || run.relatedProfile != null) {
                return
            }
            run.relatedProfile = profile
        }

        @Synchronized
        fun captureRoute(
            run: Run?,
            requestedFloor: ManifestContentFloor,
            node: ImportedVlessNode,
        ): CapturedDiagnosticRoute? {
            // In journey mode, runs from an older generation are also rejected.
            if (run != null && (activeRun !== run || (collectJourneys && run.generation !== generation))) {
                return null
            }
            val related = run?.relatedProfile
            // The requested floor selects this session's own catalog or the related profile's. If
            // both floors are equal, the own catalog wins because its branch comes first.
            val (resolvedCatalog, routeCodes) = when (requestedFloor) {
                floor -> catalog to routeCodesByLocalDigest
                related?.floor -> related
                    ?.let { it.catalog to it.routeCodesByLocalDigest }
                    ?: return null
                else -> return null
            }
            // Nodes with no route code under diagnosticDigest(node.id) cannot be captured.
            val digest = routeCodes[diagnosticDigest(node.id)] ?: return null
            val transport = node.diagnosticTransport()
            return CapturedDiagnosticRoute.capture(
                resolvedCatalog, requestedFloor.revision.toLong(), digest, transport,
            )
        }

        @Synchronized
        fun beginProbe(run: Run, requestedFloor: ManifestContentFloor, node: ImportedVlessNode): Probe? {
            if (!collectJourneys || !captureEnabled()) return null
            val route = captureRoute(run, requestedFloor, node) ?: return null
            val startedMs = elapsedMillis() - run.startedAt
            // The cap counts finished probes, pending probes and attempts together. Going over it,
            // or starting outside the journey time limit, marks the run incomplete.
            if (startedMs !in 0..CapturedConnectionJourney.MAX_MILLIS ||
                run.probes.size + run.pendingProbes.size + run.attempts.size >= CapturedConnectionJourney.MAX_ATTEMPTS
            ) {
                run.incomplete = true
                return null
            }
            return Probe(run, route, startedMs).also(run.pendingProbes::add)
        }

        @Synchronized
        fun finishProbe(
            probe: Probe,
            result: WireResult,
            stage: WireStage,
            detail: WireFailure?,
            bytes: Int?,
        ) {
            val run = probe.run
            // Reports from a stale run or generation are dropped. Removing the probe from the
            // pending set first ensures each probe is recorded at most once.
            if (activeRun !== run || run.generation !== generation || !captureEnabled()) return
            if (!run.pendingProbes.remove(probe)) return
            val completedMs = elapsedMillis() - run.startedAt
            // Completion must not precede the probe's start and must fall within the journey time
            // limit.
            if (
                completedMs !in probe.startedMs..CapturedConnectionJourney.MAX_MILLIS ||
                run.probes.size + run.attempts.size >= CapturedConnectionJourney.MAX_ATTEMPTS
            ) {
                run.incomplete = true
                return
            }
            run.probes += CapturedJourneyAttempt(
                probe.route,
                result,
                stage,
                detail,
                bytes,
                probe.startedMs,
                completedMs,
            )
        }

        fun deferTransfer(run: Run, sample: (Boolean) -> Unit) {
            // Settles any earlier deferred sample before storing the new one, so an older callback
            // is not overwritten unrun.
            finishTransfer(run, false)
            val deferred = synchronized(this) {
                val ready = activeRun === run && run.generation === generation && captureEnabled()
                if (ready) run.finishHealthyAttempt = sample
                ready
            }
            // Invoked after the lock is released, with false, because the run is no longer
            // current.
            if (!deferred) sample(false)
        }

        fun finishTransfer(run: Run, wait: Boolean) {
            // The callback is taken and cleared under the lock but invoked after releasing it. It
            // receives true only when waiting was asked for and the run is still current.
            val (deferred, ready) = synchronized(this) {
                val value = run.finishHealthyAttempt.also { run.finishHealthyAttempt = null }
                val ready = activeRun === run && run.generation === generation && captureEnabled()
                value to ready
            }
            deferred?.invoke(wait && ready)
        }

        fun measured(attempt: Attempt, result: WireResult, stage: WireStage, detail: WireFailure?) {
            // Returning inside synchronized leaves measured without sending anything.
            val measurement = synchronized(this) {
                val run = attempt.run
                if (
                    attempt.recorded ||
                    attempt.generation !== generation ||
                    (run != null && activeRun !== run) ||
                    !captureEnabled()
                ) {
                    return
                }
                attempt.recorded = true
                Measurement(
                    attempt.route,
                    attempt.attemptEpochSeconds,
                    attempt.network,
                    result,
                    stage,
                    attempt.standingConsent,
                    attempt.controlBytes,
                ).also { measurement ->
                    if (collectJourneys && run != null) {
                        // Times are relative to the run's start. With run.startedAt=1000,
                        // attempt.startedAt=1500 and now=4000, startedMs is 500 and completedMs is
                        // 3000.
                        val startedMs = attempt.startedAt - run.startedAt
                        val completedMs = elapsedMillis() - run.startedAt
                        if (
                            startedMs !in 0..completedMs ||
                            completedMs !in 0..CapturedConnectionJourney.MAX_MILLIS ||
                            run.attempts.size + run.probes.size + run.pendingProbes.size >= CapturedConnectionJourney.MAX_ATTEMPTS
                        ) {
                            run.incomplete = true
                            return
                        }
                        run.attempts += CapturedJourneyAttempt(
                            measurement.route,
                            result,
                            stage,
                            detail,
                            measurement.controlBytes,
                            startedMs,
                            completedMs,
                        )
                        run.last = measurement
                        // Overwritten by every recorded attempt, with null when the condition
                        // fails. It therefore reflects only the latest attempt: a successful one
                        // with control bytes whose first byte falls inside it.
                        run.firstTraffic = attempt.firstControlByte?.let { it - run.startedAt }
                            ?.takeIf {
                                result == WireResult.Success &&
                                    (measurement.controlBytes ?: 0) > 0 &&
                                    startedMs <= it &&
                                    it <= completedMs
                            }
                        // Journey attempts are reported with the finished run instead.
                        return
                    } else if (run != null) {
                        // Without journeys, the run keeps only the latest failure that could
                        // explain a startup failure; finishRun publishes it.
                        run.latestFailure = measurement.takeIf { result.canExplainStartupFailure }
                    }
                }
            }
            // trySend does not suspend; if the channel cannot accept the measurement, it is
            // dropped.
            results.trySend(measurement)
        }

        fun finishRun(run: Run, failed: Boolean, cancelled: Boolean = false) {
            // Lets a pending healthy sample wait only for runs that neither failed nor were
            // cancelled.
            finishTransfer(run, !failed && !cancelled)
            val capturedMeasurement = synchronized(this) {
                if (activeRun !== run) return
                if (!collectJourneys) {
                    activeRun = null
                    failure.value = if (failed && captureEnabled()) run.latestFailure else null
                    run.latestFailure = null
                    return
                }
                if (run.generation !== generation || !captureEnabled()) {
                    activeRun = null
                    return
                }
                // Iterates over a copy because finishProbe removes entries from pendingProbes.
                // This must run before activeRun is cleared, since finishProbe requires the run to
                // be active.
                run.pendingProbes.toList().forEach {
                    finishProbe(it, WireResult.Cancelled, WireStage.Unknown, null, null)
                }
                activeRun = null
                val duration = elapsedMillis() - run.startedAt
                if (duration !in 0..CapturedConnectionJourney.MAX_MILLIS) return
                // The anchor is the last recorded attempt, or else a synthetic route from this
                // session's catalog. With neither, nothing is sent.
                val anchor = run.last ?: scopeAnchor() ?: return
                // Cancelled takes priority over incomplete, incomplete over failed, and failed
                // over observed traffic.
                val result = when {
                    cancelled -> WireResult.Cancelled
                    run.incomplete -> WireResult.Unknown
                    failed -> WireResult.Failure
                    run.firstTraffic != null -> WireResult.Success
                    else -> WireResult.Unknown
                }
                // The related profile is only reported when a route from its revision was captured.
                val acceptedProfile = run.relatedProfile?.takeIf { profile ->
                    val revision = profile.floor.revision.toLong()
                    run.attempts.any { it.route.manifestRevision == revision } ||
                        run.probes.any { it.route.manifestRevision == revision }
                }
                val journey = CapturedConnectionJourney(
                    run.connectionId,
                    run.kind,
                    result,
                    duration,
                    run.firstTraffic.takeIf { result == WireResult.Success },
                    run.attempts.toList(),
                    run.probes.sortedBy(CapturedJourneyAttempt::startedMs),
                    acceptedProfile,
                )
                // The journey is sent on the anchor's route with the run's consent snapshot. A
                // failed run is also published as the terminal failure.
                anchor.copy(standingConsent = run.standingConsent, journey = journey).also {
                    if (failed) failure.value = it
                }
            }
            // Sent after the lock is released.
            results.trySend(capturedMeasurement)
        }

        private fun scopeAnchor(): Measurement? {
            val revision = floor.revision.toLong()
            // Uses the first route code in the map's iteration order, so any mapped route can
            // serve as the anchor.
            val digest = routeCodesByLocalDigest.values.firstOrNull() ?: return null
            val transport = catalog.transportFor(revision, digest) ?: return null
            val route = CapturedDiagnosticRoute.capture(catalog, revision, digest, transport) ?: return null
            val network = runCatching(captureNetwork).getOrDefault(WireNetwork.Unknown)
            return Measurement(
                route,
                System.currentTimeMillis() / 1_000,
                network,
                WireResult.Unknown,
                WireStage.Unknown,
                null,
            )
        }

        /**
         * Clears any previous start failure and supersedes all asynchronous samples that
         * were started under the previous generation.
         */
        @Synchronized
        fun clearFailure() {
            // The active run stays active but keeps the older generation. In journey mode its
            // measurements, probes and final report are then all discarded.
            generation = Any()
            activeRun?.latestFailure = null
            activeRun?.attempts?.clear()
            activeRun?.probes?.clear()
            activeRun?.pendingProbes?.clear()
            activeRun?.relatedProfile = null
            activeRun?.last = null
            failure.value = null
        }

        fun takeFailure(exact: Measurement): Boolean = synchronized(this) {
            // Compares by identity, so a newer failure that replaced this one is not cleared.
            if (failure.value === exact) {
                failure.value = null
                true
            } else {
                false
            }
        }
    }
}
