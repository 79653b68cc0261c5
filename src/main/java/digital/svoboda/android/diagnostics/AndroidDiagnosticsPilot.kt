package digital.svoboda.android.diagnostics

import digital.svoboda.android.subscription.ManifestContentFloor
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// The opt-in diagnostics composition. Startup failure measurements flow from the capture session to the
// policy; consent and manual report status are exposed as state, and retries that failed on an unchanged
// physical network are held until that network is recovered.
class AndroidDiagnosticsPilot(
    floor: ManifestContentFloor,
    routeCodesByLocalDigest: Map<String, String>,
    catalog: VerifierAdmittedDiagnosticCatalog,
    captureNetwork: () -> WireNetwork,
    internal val policy: FailureDiagnosticsPilot,
    private val appBuild: Long,
    private val osMajor: Int,
    private val saveConsent: (DiagnosticsConsent) -> Unit,
    private val worker: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    collectJourneys: Boolean = false,
    accessProfile: AccessReportProfile? = null,
) : Closeable {
    val capturesConnectionJourneys = collectJourneys
    /**
     * Holds up to 16 measurements until the worker loop takes them.
     */
    private val results = Channel<StartupDiagnosticCapture.Measurement>(16)
    internal val session = StartupDiagnosticCapture.Session(
        floor,
        routeCodesByLocalDigest,
        catalog,
        captureNetwork,
        results,
        {
            // Capture unless the upload preference is opted out.
            policy.consentPreference() != DiagnosticsConsent.OptedOut
        },
        policy::standingConsentMarker,
        collectJourneys,
        accessProfile = accessProfile,
    )
    internal val terminalFailure = session.terminalFailure
    private val pendingRetries = linkedSetOf<DiagnosticAttempt>()
    /**
     * Each recovery installs a fresh object, and Any compares by identity, so every generation
     * observed before a recovery then differs from the current one.
     */
    private var physicalNetworkGeneration = Any()
    private var manualAttempt: DiagnosticAttempt? = null
    private val firstOffer = MutableStateFlow(false)
    val firstUseOffer = firstOffer.asStateFlow()
    private val preference = MutableStateFlow(policy.consentPreference())
    val consent = preference.asStateFlow()
    private val manualStatus = MutableStateFlow(ManualReportStatus.Idle)
    val manualReportStatus = manualStatus.asStateFlow()

    init {
        worker.launch {
            for (measurement in results) {
                // Only measurements carrying standing consent are sent without asking. Other
                // measurements wait for answerFailure on the same measurement.
                if (measurement.standingConsent != null) {
                    val autonomous = capture(
                        measurement,
                        measurement.standingConsent,
                        requireStandingConsent = true,
                    ) ?: continue
                    // The first send completes the attempt with its measurement. Later sends in
                    // sendWithRecovery go through policy.retry.
                    sendWithRecovery(autonomous) { complete(autonomous, measurement) }
                }
            }
        }
    }

    @Synchronized
    fun offerFirstUse() {
        if (!policy.takeFirstUsePrompt()) return
        // Taking the prompt saves AskPerFailure before the user has answered.
        saveConsent(DiagnosticsConsent.AskPerFailure)
        firstOffer.value = true
    }

    @Synchronized
    fun answerFirstUse(choice: FirstUseChoice) {
        // An answer with no open offer, or one the policy rejects, leaves the offer and consent as
        // they were.
        if (!firstOffer.value || !policy.answerFirstUse(choice)) {
            return
        }
        firstOffer.value = false
        applyChoice()
    }

    // Selecting the current value is a no-op, so a returned failure is not erased by re-confirming it.
    @Synchronized
    fun changeConsent(value: DiagnosticsConsent) {
        if (value == preference.value) return
        firstOffer.value = false
        policy.changeConsent(value)
        session.clearFailure()
        applyChoice()
    }

    // Clears the displayed failure and the manual report status; attempts already handed to the policy are
    // not cancelled.
    @Synchronized
    fun clearDisplayedFailure() {
        session.clearFailure()
        clearManualStatus()
    }

    private fun applyChoice() {
        val current = policy.consentPreference()
        // answerFirstUse does not clear the failure itself, so opting out through it relies on
        // this line.
        if (current == DiagnosticsConsent.OptedOut) session.clearFailure()
        // Drop the local retry bookkeeping along with the previous choice.
        pendingRetries.clear()
        clearManualStatus()
        saveConsent(current)
        preference.value = current
    }

    // The exact measurement shown to the user is a single-use authorization: taking it from the session
    // prevents the same failure from being answered twice.
    @Synchronized
    internal fun answerFailure(exact: StartupDiagnosticCapture.Measurement, send: Boolean) {
        // Ignore the answer while the first-use offer is open, when future reports are already allowed, or
        // when this failure is no longer the pending one.
        if (
            firstOffer.value ||
            preference.value == DiagnosticsConsent.AllowFutureReports ||
            !session.takeFailure(exact)
        ) {
            return
        }
        clearManualStatus()
        if (!send) return
        // Manual consent does not require standing consent.
        val manual = capture(exact, standingConsent = null, requireStandingConsent = false)
        if (manual == null) {
            manualStatus.value = ManualReportStatus.Unconfirmed
            return
        }
        // This is set before launching, so sendWithRecovery and finishManualReport can recognise
        // this attempt.
        manualAttempt = manual
        manualStatus.value = ManualReportStatus.Sending
        worker.launch {
            // Send only when the policy asks for this failure; otherwise the manual report is dropped.
            if (complete(manual, exact) == FailureReportAction.AskForThisFailure) {
                sendWithRecovery(manual) {
                    policy.answerFailure(manual, FailureChoice.SendThisReport)
                }
            } else {
                finishManualReport(manual, FailureReportAction.Dropped)
            }
        }
    }

    fun physicalNetworkRecovered() {
        synchronized(this) {
            physicalNetworkGeneration = Any()
            // The queue is copied and emptied under the lock, and the retries run outside it.
            // Recoveries during those retries start a new batch.
            pendingRetries.toList().also { pendingRetries.clear() }
        }.let { queued ->
            if (queued.isEmpty()) return@let
            worker.launch {
                // Retry the queued attempts in their original order.
                for (attempt in queued) {
                    sendWithRecovery(attempt) { policy.retry(attempt) }
                }
            }
        }
    }

    internal fun sendWithRecovery(
        attempt: DiagnosticAttempt,
        send: () -> FailureReportAction,
    ) {
        // The generation is read before the send, so a recovery that lands while the send is in
        // flight counts as a change.
        var observedGeneration = synchronized(this) {
            if (manualAttempt == attempt) {
                // A manual attempt resent from the queue shows Sending again while it is on the
                // wire.
                manualStatus.value = ManualReportStatus.Sending
            }
            physicalNetworkGeneration
        }
        var action = send()
        // While the physical-network generation is unchanged, keep this exact attempt pending until recovery.
        // If it changed while the send was in flight, retry at once and remember the generation seen before
        // the retry.
        while (action == FailureReportAction.RetryPending) {
            // The synchronized block is inline, so the returns inside it leave sendWithRecovery
            // itself.
            val currentGeneration = synchronized(this) {
                // Never queue work again once the user has opted out.
                if (policy.consentPreference() == DiagnosticsConsent.OptedOut) return
                if (physicalNetworkGeneration == observedGeneration) {
                    // A LinkedHashSet iterates in insertion order, so first() is the
                    // longest-waiting attempt. At most 8 attempts stay queued.
                    if (pendingRetries.size >= 8) {
                        // Keep the pending set bounded: cancel and forget the oldest attempt.
                        val oldest = pendingRetries.first()
                        pendingRetries.remove(oldest)
                        policy.cancelAttempt(oldest)
                        finishManualReport(oldest, FailureReportAction.Dropped)
                    }
                    // The set holds each attempt once, so queueing the same attempt again adds
                    // nothing.
                    pendingRetries += attempt
                    if (manualAttempt == attempt) {
                        manualStatus.value = ManualReportStatus.WaitingForInternet
                    }
                    return
                }
                physicalNetworkGeneration
            }
            action = policy.retry(attempt)
            // Later RetryPending results are compared with the generation seen before this retry,
            // not the one seen before the first send.
            observedGeneration = currentGeneration
        }
        // Only the current manual attempt changes visible status. Autonomous attempts finish
        // without it.
        finishManualReport(attempt, action)
    }

    /**
     * This does not lock. Every caller already holds the monitor.
     */
    private fun clearManualStatus() {
        manualAttempt = null
        manualStatus.value = ManualReportStatus.Idle
    }

    @Synchronized
    private fun finishManualReport(attempt: DiagnosticAttempt, action: FailureReportAction) {
        // Stale or autonomous attempts leave the status as it is.
        if (manualAttempt != attempt) return
        manualAttempt = null
        manualStatus.value = if (action == FailureReportAction.Delivered) {
            ManualReportStatus.Delivered
        } else {
            ManualReportStatus.Unconfirmed
        }
    }

    private fun capture(
        measurement: StartupDiagnosticCapture.Measurement,
        standingConsent: Any?,
        requireStandingConsent: Boolean,
    ): DiagnosticAttempt? = policy.beginAttempt(
        measurement.route,
        measurement.attemptEpochSeconds,
        measurement.network,
        appBuild,
        osMajor,
        capturedConsent = standingConsent,
        requireStandingConsent = requireStandingConsent,
    )

    private fun complete(
        attempt: DiagnosticAttempt,
        measurement: StartupDiagnosticCapture.Measurement,
    ) = policy.completeAttempt(
        attempt,
        measurement.result,
        measurement.stage,
        controlBytesBucket(measurement.controlBytes),
        measurement.journey,
    )

    @Synchronized
    override fun close() {
        // Closing revokes upload intent rather than pausing it.
        policy.optOut()
        session.clearFailure()
        pendingRetries.clear()
        clearManualStatus()
        firstOffer.value = false
        // The results channel is cancelled before the worker, so no further measurements are
        // consumed after close.
        results.cancel()
        worker.cancel()
    }
}
