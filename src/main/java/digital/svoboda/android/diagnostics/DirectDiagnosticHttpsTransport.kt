/*
 * Sends one captured diagnostic report as a single HTTPS POST to an admitted endpoint within a
 * budget of at most five seconds, and classifies the result as delivered, rejected, retryable or
 * of unknown acceptance. post runs its gating checks on the caller's thread, then hands exchange
 * to a one-thread executor and waits for the remaining budget. On timeout or interrupt it cancels
 * and disconnects on a second one-thread executor. A shared Call carries the deadline, a state
 * recording whether output may have started, and the connection, so either thread can tear it
 * down. The report is encoded twice, with path and cookie checks before and after, so any change
 * rejects before bytes leave.
 */
package digital.svoboda.android.diagnostics

import java.io.Closeable
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

class DirectDiagnosticHttpsTransport<N : Any>(
    distribution: PilotDistribution,
    private val endpoint: AdmittedDiagnosticEndpoint,
    private val path: DiagnosticNetworkInspector<N>,
    private val open: DiagnosticBoundConnection<N>,
    private val nowEpochSeconds: () -> Long,
    enablePilot: Boolean = false,
    private val budgetMillis: Long = 5_000,
    private val hasNoAmbientCookies: () -> Boolean = { CookieHandler.getDefault() == null },
    private val accessProfile: AccessReportProfile? = null,
) : Closeable {
    init {
        // A zero budget would leave every Call inactive from the start.
        require(budgetMillis in 1..5_000)
    }

    // An access profile is required exactly when the endpoint is the access-report endpoint.
    private val enabled: Boolean =
        enablePilot &&
            (accessProfile != null) ==
            (endpoint.uri.toASCIIString() == AccessReportProfile.URL) &&
            when (distribution) {
                // Play builds need an access profile, which by the rule above also fixes the
                // endpoint; other distributions are never enabled.
                PilotDistribution.AndroidDirect -> true
                PilotDistribution.AndroidPlay -> accessProfile != null
                PilotDistribution.Other -> false
            }

    // Only one exchange runs at a time; a second concurrent post is refused by submit and returns
    // the retryable result.
    private val calls = slot("examplecorp-diagnostic-https")
    private val closers = slot("examplecorp-diagnostic-close")

    fun post(
        selected: N,
        report: CapturedDiagnosticReport,
        catalog: VerifierAdmittedDiagnosticCatalog,
        stillAllowed: () -> Boolean,
    ): ReportDelivery {
        // Once close has run, calls is shut down and every later post is rejected here.
        if (!enabled || calls.isShutdown) return Rejected
        if (accessProfile != null && catalog !== accessProfile.catalog) return Rejected
        // A report with a journey needs an access profile.
        if (report.journey != null && accessProfile == null) return Rejected
        if (!stillAllowed()) return Rejected
        // The related profile's catalog answers for its floor revision; every other revision
        // goes to the given catalog.
        val exactProfile = report.journey?.relatedProfile
        val effectiveCatalog = if (exactProfile == null) {
            catalog
        } else {
            if (accessProfile == null || !accessProfile.admitsRelated(exactProfile)) {
                return Rejected
            }
            // For example, with a floor revision of 3, a request for revision 3 goes to the
            // profile's catalog and revision 4 goes to the given catalog.
            VerifierAdmittedDiagnosticCatalog { requested, code ->
                if (requested == exactProfile.floor.revision.toLong()) {
                    exactProfile.catalog.transportFor(requested, code)
                } else {
                    catalog.transportFor(requested, code)
                }
            }
        }

        // Created before submit, so the budget also covers waiting for the worker thread.
        val call = Call(budgetMillis)
        val future = try {
            calls.submit(Callable { exchange(selected, report, effectiveCatalog, call, stillAllowed) })
        } catch (_: RejectedExecutionException) {
            return DefinitelyNotAcceptedRetryable
        }
        return try {
            future.get(call.remainingNanos(), TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            // cancel reports retryable if output never began and unknown otherwise; the disconnect
            // runs elsewhere so this return does not wait on it.
            call.cancel().also { future.cancel(true); closeOutsideCaller(call) }
        } catch (_: InterruptedException) {
            call.cancel().also { future.cancel(true); closeOutsideCaller(call); Thread.currentThread().interrupt() }
        } catch (_: ExecutionException) {
            // exchange catches every Exception itself, so this is reached only for other
            // throwables.
            call.cancel()
        } catch (_: CancellationException) {
            call.cancel()
        }
    }

    private fun exchange(
        selected: N,
        report: CapturedDiagnosticReport,
        catalog: VerifierAdmittedDiagnosticCatalog,
        call: Call,
        stillAllowed: () -> Boolean,
    ): ReportDelivery { return try {
        // A report that cannot be encoded for this endpoint is rejected before any connection
        // opens.
        val admitted = DiagnosticsReportWire.encode(
            report,
            nowEpochSeconds(),
            catalog,
            endpoint.wireFormat,
        ) ?: return Rejected
            // stillAllowed is asked on both sides of the path check, so a change during inspection
            // is caught.
            if (!stillAllowed() || !admitted(selected, call) || !stillAllowed()) return Rejected
            // Only HTTPS is used; a plain HTTP connection is disconnected and rejected.
            val connection = when (val opened = open.open(selected, endpoint)) {
                is HttpsURLConnection -> opened
                is HttpURLConnection -> {
                    opened.disconnect()
                    return Rejected
                }
                else -> return Rejected
            }
            // Registered first so the finally block or the closer thread can disconnect it even if
            // a later check fails.
            call.register(connection)
            // The connection must target exactly the endpoint URI and must not go through a proxy.
            if (!call.active() || connection.url.toExternalForm() != endpoint.uri.toASCIIString() ||
                connection.usingProxy()
            ) {
                return Rejected
            }
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true
            connection.doOutput = true
            connection.requestMethod = "POST"
            // Derived from the remaining budget and clamped to 1..2500 ms: 4000 ms left gives
            // 2500, 300 ms left gives 300.
            connection.connectTimeout = call.ioTimeoutMillis()
            connection.readTimeout = call.ioTimeoutMillis()
            // Fixes the body length, so nothing other than exactly the admitted bytes can be sent.
            connection.setFixedLengthStreamingMode(admitted.size)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("User-Agent", "Examplecorp-Diagnostics/1")
            accessProfile?.let { if (!it.attachHeaders(connection, report)) return Rejected }
            // Re-encode immediately before the first byte; any change rejects the request.
            val committed = DiagnosticsReportWire.encode(
                report,
                nowEpochSeconds(),
                catalog,
                endpoint.wireFormat,
            )
            // Rechecks after the headers were attached, so a change in report, time, catalog, path
            // or cookies stops the request.
            if (committed == null || !committed.contentEquals(admitted) || !stillAllowed() ||
                !admitted(selected, call) || !stillAllowed()
            ) {
                return Rejected
            }
            // From this point cancel reports acceptance as unknown instead of retryable.
            if (!call.beginOutput()) return call.cancel()
            connection.outputStream.use { stream ->
                if (!call.active() || !stillAllowed()) return call.cancel()
                stream.write(admitted)
            }
            if (!call.active()) return call.cancel()
            // Only a 204 with no body headers counts as acknowledged; any other status, including
            // 200, leaves acceptance unknown.
            if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT &&
                bodylessAck(connection) &&
                call.active()
            ) {
                DeliveredAndAcknowledged
            } else {
                ReportDelivery.AcceptanceUnknown
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            call.cancel()
        } catch (_: Exception) {
            call.cancel()
        } finally {
            // The connection is cleared as it is disconnected, so this and the closer thread
            // disconnect it at most once.
            call.disconnect()
        }
    }

    // Cookie, budget and shutdown checks run on both sides of the slow path inspection.
    private fun admitted(selected: N, call: Call): Boolean =
        call.active() && !calls.isShutdown && hasNoAmbientCookies() &&
            path.inspect(selected, endpoint).isAdmitted() &&
            hasNoAmbientCookies() && call.active() && !calls.isShutdown

    // A missing Content-Length passes; Transfer-Encoding, a repeated Content-Length or any value
    // other than "0" fails.
    private fun bodylessAck(connection: HttpsURLConnection): Boolean {
        val headers = connection.headerFields ?: return false
        // More than 32 header fields is treated as not bodyless.
        if (headers.size > 32) return false
        var contentLengthSeen = false
        for ((name, values) in headers) {
            when {
                name.equals("Transfer-Encoding", ignoreCase = true) -> return false
                name.equals("Content-Length", ignoreCase = true) -> {
                    // Exactly one Content-Length header, and it must be "0".
                    if (contentLengthSeen || values != listOf("0")) return false
                    contentLengthSeen = true
                }
            }
        }
        return true
    }

    private fun closeOutsideCaller(call: Call) {
        // Disconnects on the closer thread so a blocking close does not hold up the caller.
        try {
            closers.execute { call.disconnect() }
        } catch (_: RejectedExecutionException) {
            // The closer is shut down or busy.
        }
    }

    // shutdownNow interrupts a running exchange, which then cancels and disconnects; the closer
    // finishes any running disconnect.
    override fun close() {
        calls.shutdownNow()
        closers.shutdown()
    }

    // Per-post deadline and state, shared by the caller and the worker thread.
    private class Call(budgetMillis: Long) {
        private val started = System.nanoTime()
        private val budget = TimeUnit.MILLISECONDS.toNanos(budgetMillis)
        private val state = AtomicReference(State.Pending)
        private val connection = AtomicReference<HttpsURLConnection?>()

        fun remainingNanos(): Long =
            (budget - (System.nanoTime() - started)).coerceAtLeast(0)

        /**
         * False once the thread is interrupted, the budget is spent, or the call was cancelled.
         */
        fun active(): Boolean =
            !Thread.currentThread().isInterrupted &&
                remainingNanos() > 0 &&
                state.get() in setOf(State.Pending, State.MayHaveSent)

        fun ioTimeoutMillis(): Int =
            TimeUnit.NANOSECONDS.toMillis(remainingNanos()).coerceIn(1, 2_500).toInt()

        /**
         * Succeeds only once and only from Pending, so output is marked before the first byte.
         */
        fun beginOutput(): Boolean =
            active() && state.compareAndSet(State.Pending, State.MayHaveSent)

        /**
         * Uses the state before the update, so repeated cancels return the same classification.
         */
        fun cancel(): ReportDelivery = when (
            state.getAndUpdate {
                when (it) {
                    State.Pending -> State.CancelledPending
                    State.MayHaveSent -> State.CancelledAfterOutput
                    else -> it
                }
            }
        ) {
            State.Pending, State.CancelledPending -> DefinitelyNotAcceptedRetryable
            State.MayHaveSent, State.CancelledAfterOutput -> ReportDelivery.AcceptanceUnknown
        }

        fun register(value: HttpsURLConnection) { connection.set(value) }
        fun disconnect() {
            try {
                connection.getAndSet(null)?.disconnect()
            } catch (_: RuntimeException) {
            }
        }
    }

    private enum class State { Pending, MayHaveSent, CancelledPending, CancelledAfterOutput }

    companion object {
        // Single daemon thread with no queue: work is rejected while that thread is busy.
        private fun slot(name: String) = ThreadPoolExecutor(
            0,
            1,
            10,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { work -> Thread(work, name).apply { isDaemon = true } },
        )
    }
}

/**
 * Shorter names for the delivery results returned above.
 */
private val DeliveredAndAcknowledged = ReportDelivery.Delivered
private val Rejected = ReportDelivery.Rejected
private val DefinitelyNotAcceptedRetryable = ReportDelivery.DefinitelyNotAcceptedRetryable
