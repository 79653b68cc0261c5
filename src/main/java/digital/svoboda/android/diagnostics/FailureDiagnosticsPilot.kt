/*
 * Gates failure diagnostic reports behind a pilot switch, user consent and a direct-network check,
 * tracking at most eight attempts keyed by DiagnosticAttempt. An attempt is opened by beginAttempt
 * and closed by completeAttempt; it then waits for answerFailure, goes straight to delivery, or is
 * dropped, and a RetryPending attempt resumes through retry. All state sits behind the instance
 * lock, but path observation and sending run outside it, so delivery re-checks that the attempt is
 * still in Sending with the same report. changeConsent and clock anomalies clear every tracked
 * attempt.
 */
package digital.svoboda.android.diagnostics

import java.util.UUID

class FailureDiagnosticsPilot(
    distribution: PilotDistribution,
    private val elapsedMillis: () -> Long,
    private val pathObserver: DirectPathObserver,
    private val sink: DirectReportSink,
    enablePilot: Boolean = false,
    initialConsent: DiagnosticsConsent = DiagnosticsConsent.FirstUseUnanswered,
) {
    /**
     * Fixed at construction: only AndroidDirect or AndroidPlay builds with enablePilot set can
     * become active; otherwise no attempt can start.
     */
    private val enabled =
        enablePilot &&
            (
                distribution == PilotDistribution.AndroidDirect ||
                    distribution == PilotDistribution.AndroidPlay
                )
    /**
     * Makes the first-use prompt one-shot per instance; answerFirstUse is accepted only after it
     * is set.
     */
    private var firstPromptTaken = false
    /**
     * Last clock reading accepted by prune, used to spot the clock moving backwards.
     */
    private var lastClock: Long? = null
    private val attempts = mutableMapOf<DiagnosticAttempt, Entry>()

    /**
     * Snapshot of one attempt's inputs; standingConsent records whether the caller's marker
     * matched at start, which later decides whether the user is asked.
     */
    private class Entry(
        val startedAt: Long,
        val route: CapturedDiagnosticRoute,
        val attemptEpochSeconds: Long,
        val network: WireNetwork,
        val appBuild: Long,
        val osMajor: Int,
        val standingConsent: Boolean,
    ) {
        // A fresh random id for each attempt; a retry resends the same report and so keeps the
        // same id.
        val eventId: UUID = UUID.randomUUID()
        var phase = Phase.Running
        var report: CapturedDiagnosticReport? = null
    }

    /**
     * Running until completeAttempt, NeedsConsent until answerFailure, Sending while deliver runs,
     * RetryPending until retry; finished entries are removed rather than given a final phase.
     */
    private enum class Phase {
        Running,
        NeedsConsent,
        Sending,
        RetryPending,
    }

    private var consent = initialConsent

    /**
     * Identity token replaced by changeConsent; beginAttempt compares it with ===, so a marker
     * captured before a change no longer matches.
     */
    private var standingConsent = Any()

    @Synchronized
    fun consentPreference(): DiagnosticsConsent = consent

    /**
     * Returns true at most once, and only while active and consent is still FirstUseUnanswered.
     */
    fun takeFirstUsePrompt(): Boolean =
        synchronized(this) {
            if (!active || consent != DiagnosticsConsent.FirstUseUnanswered || firstPromptTaken) return false
            firstPromptTaken = true
            true
        }

    fun answerFirstUse(choice: FirstUseChoice): Boolean =
        synchronized(this) {
            if (!active || !firstPromptTaken || consent != DiagnosticsConsent.FirstUseUnanswered) return false
            when (choice) {
                FirstUseChoice.AskPerFailure -> consent = DiagnosticsConsent.AskPerFailure
                FirstUseChoice.AllowFutureReports -> consent = DiagnosticsConsent.AllowFutureReports
                // Opting out goes through changeConsent, so attempts are cleared and the marker is
                // replaced; the other two answers leave both untouched.
                FirstUseChoice.OptOut -> changeConsent(DiagnosticsConsent.OptedOut)
            }
            true
        }

    @Synchronized
    fun changeConsent(preference: DiagnosticsConsent) {
        // FirstUseUnanswered is only an initial or restored state; passing it throws
        // IllegalArgumentException.
        require(preference != DiagnosticsConsent.FirstUseUnanswered)
        consent = preference
        standingConsent = Any()
        // Discards attempts in every phase, including ones mid-send, whose deliver then returns
        // None.
        attempts.clear()
    }

    fun optOut() = changeConsent(DiagnosticsConsent.OptedOut)

    // Opaque marker that differs after any consent transition.
    @Synchronized
    fun standingConsentMarker(): Any? = standingConsent.takeIf { active && consent == DiagnosticsConsent.AllowFutureReports }

    @Synchronized
    fun beginAttempt(
        route: CapturedDiagnosticRoute,
        attemptEpochSeconds: Long,
        network: WireNetwork,
        appBuild: Long,
        osMajor: Int,
        capturedConsent: Any? = standingConsentMarker(),
        requireStandingConsent: Boolean = false,
    ): DiagnosticAttempt? {
        // Rejects a negative epoch, a non-positive build and an OS major outside 1..255 before
        // touching any state.
        if (!active || attemptEpochSeconds < 0 || appBuild <= 0 || osMajor !in 1..255) return null
        // Standing consent counts only when the caller hands back the exact current marker object;
        // the null marker returned outside AllowFutureReports never counts. The default argument
        // is read at call time, under this lock.
        val captured = capturedConsent != null && capturedConsent === standingConsentMarker()
        if (requireStandingConsent && !captured) return null
        // A failing or backward clock clears all attempts and refuses this one.
        val now = prune() ?: return null
        // A ninth begin returns null until an attempt finishes, is cancelled or goes stale.
        if (!active || attempts.size >= MAX_ATTEMPTS) return null
        return DiagnosticAttempt().also {
            attempts[it] = Entry(now, route, attemptEpochSeconds, network, appBuild, osMajor, captured)
        }
    }

    @Synchronized
    fun cancelAttempt(attempt: DiagnosticAttempt) {
        // Removing an entry mid-delivery makes deliver's identity checks fail, so its result
        // becomes None.
        attempts.remove(attempt)
    }

    // When the journey carries an outcome, that outcome decides admissibility
    // instead of result.
    fun completeAttempt(
        attempt: DiagnosticAttempt,
        result: WireResult,
        stage: WireStage,
        bytes: WireBytesBucket,
        journey: CapturedConnectionJourney? = null,
    ): FailureReportAction {
        val report: CapturedDiagnosticReport
        synchronized(this) {
            val entry = pending(attempt, Phase.Running) ?: return FailureReportAction.None
            // Without standing consent, only failures that can explain a startup failure are kept;
            // with journey null, result decides.
            if (!entry.standingConsent && !(journey?.outcome ?: result).canExplainStartupFailure) {
                return drop(attempt)
            }
            report =
                CapturedDiagnosticReport(
                    entry.eventId,
                    entry.attemptEpochSeconds,
                    entry.route,
                    result,
                    stage,
                    bytes,
                    entry.network,
                    entry.appBuild,
                    entry.osMajor,
                    journey,
                )
            entry.report = report
            if (!entry.standingConsent) {
                // The report is kept so answerFailure can send it unchanged.
                entry.phase = Phase.NeedsConsent
                return FailureReportAction.AskForThisFailure
            }
            entry.phase = Phase.Sending
        }
        // Delivery starts only after the lock is released.
        return deliver(attempt, report, retry = false)
    }

    fun answerFailure(
        attempt: DiagnosticAttempt,
        choice: FailureChoice,
    ): FailureReportAction {
        val report: CapturedDiagnosticReport
        synchronized(this) {
            val entry = pending(attempt, Phase.NeedsConsent) ?: return FailureReportAction.None
            // Declining removes the attempt; a second answer returns None.
            if (choice == FailureChoice.DoNotSend) return drop(attempt)
            entry.phase = Phase.Sending
            report = checkNotNull(entry.report)
        }
        return deliver(attempt, report, retry = false)
    }

    fun retry(attempt: DiagnosticAttempt): FailureReportAction {
        val report: CapturedDiagnosticReport
        synchronized(this) {
            // Only an attempt parked in RetryPending can retry; in any other phase this returns
            // None.
            val entry = pending(attempt, Phase.RetryPending) ?: return FailureReportAction.None
            entry.phase = Phase.Sending
            report = checkNotNull(entry.report)
        }
        // retry = true makes a second retryable rejection drop the attempt.
        return deliver(attempt, report, retry = true)
    }

    private val active
        get() = enabled && consent != DiagnosticsConsent.OptedOut

    private fun pending(
        attempt: DiagnosticAttempt,
        phase: Phase,
    ): Entry? {
        // Every lookup prunes first, so stale entries and clock faults are handled before the
        // phase check.
        if (!active || prune() == null) return null
        return attempts[attempt]?.takeIf { it.phase == phase }
    }

    private fun prune(): Long? {
        val now = guarded { elapsedMillis() }
        val previous = lastClock
        // Example: lastClock 5000 and now 4000 clears all attempts, stores 4000 and returns null;
        // a next reading of 4100 proceeds normally.
        if (now == null || now < 0 || previous != null && now < previous) {
            attempts.clear()
            // A failed or negative reading leaves lastClock as it was.
            if (now != null && now >= 0) lastClock = now
            return null
        }
        lastClock = now
        // STALE_AFTER_MILLIS is 172,800,000; an entry started at 1,000 is removed once now reaches
        // 172,801,000.
        attempts.entries.removeAll { now - it.value.startedAt >= STALE_AFTER_MILLIS }
        return now
    }

    // Never hold the coordinator lock while interrogating platform services, then
    // revalidate every precondition and pointer identity before and after send.
    private fun deliver(
        attempt: DiagnosticAttempt,
        report: CapturedDiagnosticReport,
        retry: Boolean,
    ): FailureReportAction {
        // True only while the attempt is in Sending with this very report object; a cancel,
        // consent change, prune or finished delivery makes it false.
        val stillOwned = {
            synchronized(this) {
                pending(attempt, Phase.Sending)?.report === report
            }
        }
        if (!stillOwned()) return FailureReportAction.None
        // A throwing observer yields null, which counts as not admitted.
        val evidence = guarded { pathObserver.evidence() }
        if (!stillOwned()) return FailureReportAction.None
        val admitted = evidence?.isAdmitted() == true
        val delivery =
            if (admitted) {
                // A throwing sink yields a null delivery.
                guarded { sink.send(report, checkNotNull(evidence), stillOwned) }
            } else {
                null
            }
        synchronized(this) {
            val entry = pending(attempt, Phase.Sending)
            if (entry?.report !== report) return FailureReportAction.None
            // Delivered removes the entry. On an admitted path any other delivery, null included,
            // drops it, unless the first try got DefinitelyNotAcceptedRetryable, which parks it in
            // RetryPending. A path that is not admitted always parks it, so retries there end only
            // when the entry goes stale.
            return when {
                delivery == ReportDelivery.Delivered -> {
                    attempts.remove(attempt)
                    FailureReportAction.Delivered
                }
                admitted &&
                    (delivery != ReportDelivery.DefinitelyNotAcceptedRetryable || retry) ->
                    drop(attempt)
                else -> {
                    entry.phase = Phase.RetryPending
                    FailureReportAction.RetryPending
                }
            }
        }
    }

    private fun drop(attempt: DiagnosticAttempt): FailureReportAction {
        attempts.remove(attempt)
        return FailureReportAction.Dropped
    }

    /**
     * Restores the interrupt flag on InterruptedException and maps any other Exception to null;
     * Errors still propagate.
     */
    private inline fun <T> guarded(block: () -> T): T? =
        try {
            block()
        } catch (cancellation: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } catch (_: Exception) {
            null
        }

    companion object {
        const val MAX_ATTEMPTS = 8
        const val STALE_AFTER_MILLIS = 2L * 24 * 60 * 60 * 1_000
    }
}

// A saved standing consent is not restored; the user is asked again.
fun restoreDiagnosticsConsent(
    savedChoice: String?,
    currentAutomaticAllowed: Boolean,
): DiagnosticsConsent =
    when {
        // With no saved choice, automatic permission gives AllowFutureReports; otherwise the
        // first-use question is asked.
        savedChoice == null && currentAutomaticAllowed -> DiagnosticsConsent.AllowFutureReports
        // A saved "AskPerFailure" is kept as is; any unrecognised saved string restores as
        // OptedOut.
        savedChoice == null -> DiagnosticsConsent.FirstUseUnanswered
        else ->
            when (savedChoice) {
                "AskPerFailure" -> DiagnosticsConsent.AskPerFailure
                "FirstUseUnanswered", "AllowFutureReports" -> DiagnosticsConsent.FirstUseUnanswered
                else -> DiagnosticsConsent.OptedOut
            }
    }
