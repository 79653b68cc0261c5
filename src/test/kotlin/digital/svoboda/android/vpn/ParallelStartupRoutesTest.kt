/*
 * Checks how startup routes are ordered and raced. startupRoutesAcrossNodes must put each node's
 * first route ahead of any node's later routes. firstVerifiedStartupRoute must probe candidates in
 * parallel, stop at the first route that both transfers and confirms, and cancel outstanding
 * probes once. Timing is real: sleeps inside the probes decide which outcome arrives first, so the
 * delays must stay well apart from each other and from the deadlines.
 */
package digital.svoboda.android.vpn

import digital.svoboda.android.subscription.ImportedVlessNode
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ParallelStartupRoutesTest {
    /**
     * Only id, code and server vary between these nodes.
     */
    private fun node(id: String, code: String?, server: String) = ImportedVlessNode(
        id = id, title = id, nodeCode = code, server = server, port = 443, uuid = null, flow = null,
        serverName = "", publicKey = null, shortId = "", fingerprint = "",
    )

    @Test
    fun startupOrderPutsEachNodesFirstRouteAhead() {
        val ee1 = node("ee1", "EE", "a.example")
        val ee2 = node("ee2", "ee", "b.example")
        // Without a valid failover code, routes of one server count as one node.
        val s1 = node("s1", null, "s.example")
        val s2 = node("s2", "not a code", "s.example")
        // ro shares s.example but carries a valid code, so it forms a node of its own.
        val ro = node("ro", "RO", "s.example")
        // Traced: the nodes are EE (ee1, ee2), s.example (s1, s2) and RO (ro). Their first routes
        // ee1, s1 and ro come first in input order, then the rest, ee2 and s2.
        assertEquals(listOf(ee1, s1, ro, ee2, s2), startupRoutesAcrossNodes(listOf(ee1, ee2, s1, s2, ro)))
    }

    @Test
    fun firstTransferredAndConfirmedRouteWins() {
        val outcomes = mapOf(
            "rejected" to StartupProbeOutcome.Rejected,
            "inconclusive" to StartupProbeOutcome.Inconclusive,
            "unconfirmed" to StartupProbeOutcome.Transferred,
            "confirmed" to StartupProbeOutcome.Transferred,
            "late" to StartupProbeOutcome.Transferred,
        )
        val rejected = Collections.synchronizedList(mutableListOf<String>())
        val cancels = AtomicInteger()
        // rejected and inconclusive return at once, and unconfirmed transfers but fails confirm.
        // confirmed finishes at about 200 ms, well before late at 2 s.
        val selected = firstVerifiedStartupRoute(
            candidates = outcomes.keys.toList(),
            deadlineMillis = System.currentTimeMillis() + 5_000,
            nowMillis = System::currentTimeMillis,
            requireCurrent = {},
            probe = { route, _ ->
                Thread.sleep(if (route == "confirmed") 200 else if (route == "late") 2_000 else 0)
                outcomes.getValue(route)
            },
            onRejected = { rejected += it },
            cancelProbes = { cancels.incrementAndGet() },
            confirm = { it != "unconfirmed" },
        )
        assertEquals("confirmed", selected)
        // A Rejected outcome and a failed confirm both reach onRejected; an Inconclusive one
        // reaches neither.
        assertEquals(setOf("rejected", "unconfirmed"), rejected.toSet())
        // One cancel of the remaining probes once confirmed wins.
        assertEquals(1, cancels.get())
    }

    @Test
    fun deadlineAndSupersededIntentEndTheSearch() {
        val cancels = AtomicInteger()
        // Each probe blocks for 10 s, far past the 300 ms deadline.
        val blocking = { _: String, _: Long -> Thread.sleep(10_000); StartupProbeOutcome.Transferred }
        val started = System.currentTimeMillis()
        assertNull(
            firstVerifiedStartupRoute(
                listOf("a", "b"), started + 300, System::currentTimeMillis, {}, blocking,
                cancelProbes = { cancels.incrementAndGet() }, confirm = { true },
            ),
        )
        // When the deadline passes, the search returns null and still cancels the probes once.
        assertEquals(1, cancels.get())
        val fence = ConnectionIntentFence()
        val token = fence.begin()
        // A second begin makes token stale, so requireCurrent is expected to throw
        // CancellationException.
        fence.begin()
        assertThrows(CancellationException::class.java) {
            firstVerifiedStartupRoute(
                listOf("a"), System.currentTimeMillis() + 5_000, System::currentTimeMillis,
                { fence.requireCurrent(token) }, { _, _ -> StartupProbeOutcome.Transferred },
                cancelProbes = { cancels.incrementAndGet() }, confirm = { true },
            )
        }
        // The superseded search also cancels its probes, which brings the count to 2.
        assertEquals(2, cancels.get())
    }
}
