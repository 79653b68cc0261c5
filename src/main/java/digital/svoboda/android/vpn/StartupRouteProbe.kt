/*
 * Asks the running engine for the delay results of one url-test group and reports the fastest
 * candidate route, waiting at most a given time. A daemon thread connects a command client and
 * then blocks on a latch. Engine callbacks push at most one result into a one-slot queue, and the
 * caller polls that queue. The caller always releases the latch when it stops waiting, which lets
 * the thread disconnect the client.
 */
package digital.svoboda.android.vpn

import digital.svoboda.android.subscription.ImportedVlessNode
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StartupRouteProbe(
    private val groupTag: String,
    private val candidates: Map<String, ImportedVlessNode>,
) : CommandClientHandler {
    private data class Result(val route: ImportedVlessNode?)

    /**
     * Capacity one, and writers use offer, so the first result wins and later ones are dropped.
     */
    private val result = ArrayBlockingQueue<Result>(1)
    /**
     * Counted down by the caller once it stops waiting. This releases the client thread and makes
     * later writeGroups calls return early.
     */
    private val finished = CountDownLatch(1)

    fun awaitFirstResponse(maxWaitMillis: Long): ImportedVlessNode? {
        /**
         * A spent budget answers null without starting a client thread.
         */
        if (maxWaitMillis <= 0L) {
            return null
        }
        thread(
            name = "svoboda-startup-route-probe",
            isDaemon = true,
        ) {
            var commandClient: CommandClient? = null
            try {
                val options = CommandClientOptions().apply {
                    addCommand(2)
                }
                commandClient = Libbox.newCommandClient(this, options)
                commandClient.connect()
                // Keeps the client connected until the caller has its answer or gives up.
                finished.await()
            } catch (error: Exception) {
                // A client that cannot be created or connected ends the wait early with no route,
                // rather than running out the timeout.
                result.offer(Result(null))
            } finally {
                runCatching { commandClient?.disconnect() }
            }
        }
        try {
            // A timeout gives null from poll and so no route. A queued null result also gives no
            // route.
            return result.poll(maxWaitMillis, TimeUnit.MILLISECONDS)?.route
        } finally {
            // Runs on every exit, including an interrupted poll, so the client thread never
            // outlives the wait.
            finished.countDown()
        }
    }

    // Reports the candidate with the lowest measured delay in the url-test group.
    override fun writeGroups(groups: OutboundGroupIterator?) {
        if (finished.count == 0L || groups == null) {
            return
        }
        while (groups.hasNext()) {
            val group = groups.next() ?: continue
            if (group.tag != groupTag || group.type != "urltest") {
                continue
            }
            val items = group.items ?: return
            var fastest: ImportedVlessNode? = null
            var fastestDelay = Int.MAX_VALUE
            while (items.hasNext()) {
                val item = items.next() ?: continue
                val candidate = candidates[item.tag] ?: continue
                // Entries with no test time are skipped. For example, A at 120 ms tested, B at 80
                // ms untested and C at 95 ms tested give C.
                if (item.urlTestTime > 0L && item.urlTestDelay < fastestDelay) {
                    fastest = candidate
                    fastestDelay = item.urlTestDelay
                }
            }
            // If no candidate has a test result, nothing is offered, and a later group update can
            // still answer.
            fastest?.also { result.offer(Result(it)) }
            return
        }
    }

    override fun clearLogs() = Unit
    override fun connected() = Unit
    override fun disconnected(message: String?) {
        // Losing the engine connection ends the wait with no route.
        result.offer(Result(null))
    }
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) = Unit
    override fun setDefaultLogLevel(level: Int) = Unit
    override fun updateClashMode(newMode: String?) = Unit
    override fun writeConnectionEvents(events: ConnectionEvents?) = Unit
    override fun writeLogs(messageList: LogIterator?) = Unit
    override fun writeOutbounds(message: OutboundGroupItemIterator?) = Unit
    override fun writeStatus(message: StatusMessage?) = Unit
}
