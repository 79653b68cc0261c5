/*
 * Checks StartupRouteProbe against a real libbox service built from a JSON config whose outbounds
 * point at local sockets. The urltest group auto tests its members. The probe for that group must
 * report the node of the fastest candidate that answered, skipping members that are not candidates
 * or whose port refuses. Without a running service, the probe must give up well within its
 * timeout.
 */
package digital.svoboda.android.vpn

import digital.svoboda.android.subscription.ImportedVlessNode
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartupRouteProbeTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * Candidates are keyed by outbound tag, and each node's id and title repeat that tag.
     */
    private fun node(tag: String) = ImportedVlessNode(
        id = tag, title = tag, server = "127.0.0.1", port = 443, uuid = null, flow = null,
        serverName = "", publicKey = null, shortId = "", fingerprint = "",
    )

    private fun outbound(tag: String, port: Int) =
        """{"type":"vless","tag":"$tag","server":"127.0.0.1","server_port":$port}"""

    @Test
    fun answersFastestTestedCandidateOfTheUrlTestGroup() {
        // fast and other accept at once. other is in the group but not among the candidates, so it
        // can never be the answer.
        val fast = ServerSocket(0, 50, loopback)
        val other = ServerSocket(0, 50, loopback)
        // A full accept queue (backlog 1 holds two) delays the next connect until the kernel
        // resends its SYN about a second later, after the queue is drained.
        val slow = ServerSocket(0, 1, loopback)
        // Two connects fill slow's backlog-1 queue, so the service's own test connection to it
        // waits.
        val queued = List(2) { Socket(loopback, slow.localPort) }
        // Drains the queue after 300 ms. Accept errors after the socket closes are ignored.
        thread(isDaemon = true) {
            Thread.sleep(300)
            repeat(3) { runCatching { slow.accept() } }
        }
        // Binds and then closes a socket to get a port that refuses connections.
        val gonePort = ServerSocket(0, 50, loopback).use { it.localPort }
        val config = """{"outbounds":[
            ${outbound("slow", slow.localPort)}, ${outbound("gone", gonePort)},
            ${outbound("other", other.localPort)}, ${outbound("fast", fast.localPort)},
            {"type":"urltest","tag":"auto","outbounds":["slow","gone","other","fast"]}]}"""
        val service = Libbox.newService(config, null)
        service.start()
        try {
            val candidates = listOf("slow", "gone", "fast").associateWith(::node)
            // Traced: slow is delayed about a second, gone refuses, and other is not a candidate,
            // which leaves fast.
            assertEquals(candidates["fast"], StartupRouteProbe("auto", candidates).awaitFirstResponse(5_000))
            // Another group tag is never answered.
            assertNull(StartupRouteProbe("manual", candidates).awaitFirstResponse(300))
        } finally {
            service.close()
            queued.forEach(Socket::close)
            listOf(fast, other, slow).forEach(ServerSocket::close)
        }
    }

    @Test
    fun failsAtOnceWithoutARunningService() {
        val started = System.nanoTime()
        assertNull(StartupRouteProbe("auto", mapOf("a" to node("a"))).awaitFirstResponse(5_000))
        // Elapsed nanoseconds converted to milliseconds must stay under 2 s, against the 5 s
        // timeout.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 2_000)
    }
}
