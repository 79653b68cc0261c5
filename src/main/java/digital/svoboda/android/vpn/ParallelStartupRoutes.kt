/*
 * Orders startup routes and runs up to three probes at once to find the first route that both
 * transfers data and passes confirmation. Candidates come from one iterator into a completion
 * service, and each finished probe frees a slot for the next candidate. One deadline bounds
 * submitting, polling and confirming, and requireCurrent lets the caller end the whole search by
 * throwing. Every exit runs cancelProbes and then shuts the pool down.
 */
package digital.svoboda.android.vpn

import android.util.Log
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.failoverNodeCode
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

const val StartupProbeRequestMillis = 1_500L

// Puts the first route of every node ahead of the remaining routes, keeping the original order otherwise.
fun startupRoutesAcrossNodes(candidates: List<ImportedVlessNode>): List<ImportedVlessNode> {
    val seen = mutableSetOf<String>()
    val distinct = mutableListOf<ImportedVlessNode>()
    val duplicates = mutableListOf<ImportedVlessNode>()
    for (candidate in candidates) {
        // Node identity falls back to the server when there is no failover code.
        val id = candidate.failoverNodeCode ?: candidate.server
        if (seen.add(id)) {
            distinct += candidate
        } else {
            duplicates += candidate
        }
    }
    // E.g. A1, A2, B1 becomes A1, B1, A2.
    return distinct + duplicates
}

fun <Route> firstVerifiedStartupRoute(
    candidates: List<Route>,
    deadlineMillis: Long,
    nowMillis: () -> Long,
    requireCurrent: () -> Unit,
    probe: (Route, Long) -> StartupProbeOutcome,
    onRejected: (Route) -> Unit = {},
    cancelProbes: () -> Unit = {},
    confirm: (Route) -> Boolean,
): Route? {
    // No pool is created when there is nothing to probe or time is already up.
    if (candidates.isEmpty() || nowMillis() >= deadlineMillis) return null
    val workerCount = minOf(3, candidates.size)
    val executor = Executors.newFixedThreadPool(workerCount) { runnable ->
        Thread(runnable, "svoboda-startup-payload").apply { isDaemon = true }
    }
    val completions = ExecutorCompletionService<RouteProbeResult<Route>?>(executor)
    val iterator = candidates.iterator()
    var pending = 0
    fun submitNext() {
        if (!iterator.hasNext() || nowMillis() >= deadlineMillis) return
        val candidate = iterator.next()
        completions.submit {
            // The deadline is checked again when the task actually runs, and null marks a skipped
            // probe.
            if (nowMillis() < deadlineMillis) {
                RouteProbeResult(candidate, probe(candidate, deadlineMillis))
            } else {
                null
            }
        }
        // pending counts submitted tasks not yet taken from the completion service.
        pending += 1
    }
    return try {
        requireCurrent()
        repeat(workerCount) { submitNext() }
        var selected: Route? = null
        while (pending > 0) {
            val remainingMillis = deadlineMillis - nowMillis()
            if (remainingMillis <= 0) break
            // A null from poll means no probe finished before the deadline.
            val completed = completions.poll(remainingMillis, TimeUnit.MILLISECONDS) ?: break
            pending -= 1
            requireCurrent()
            // A probe's exception comes back wrapped in ExecutionException and ends the search
            // through the finally block.
            val result = completed.get()
            if (result != null) {
                if (result.outcome == StartupProbeOutcome.Transferred) {
                    // A transfer reported after the deadline is not confirmed.
                    if (nowMillis() >= deadlineMillis) break
                    if (confirm(result.route)) {
                        requireCurrent()
                        selected = result.route
                        break
                    }
                    // A route that transferred but failed confirmation counts as rejected.
                    onRejected(result.route)
                } else if (result.outcome == StartupProbeOutcome.Rejected) {
                    onRejected(result.route)
                }
            }
            // Refills the freed slot, so at most workerCount probes are in flight.
            submitNext()
        }
        selected
    } finally {
        try {
            // cancelProbes runs before shutdownNow interrupts the workers, and the 150 ms wait
            // only decides whether to log.
            cancelProbes()
        } finally {
            executor.shutdownNow()
            try {
                if (!executor.awaitTermination(150, TimeUnit.MILLISECONDS)) {
                    Log.w("SvobodaVpnService", "Some cancelled route checks are still shutting down")
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
