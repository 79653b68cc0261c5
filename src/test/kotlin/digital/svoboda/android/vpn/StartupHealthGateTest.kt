/*
 * Checks the startup health gate and the schedule of checks once connected, without a real clock.
 * waitWith drives StartupHealthGate.waitUntil on a counter that only sleeps and checks advance.
 * Checks return results from a list, repeating the last entry once attempts pass its end. The
 * other tests call pure decision functions: when a route counts as confirmed silent, when to look
 * for new routes, how long to wait before the next check, and whether a full check may be put off.
 */
package digital.svoboda.android.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartupHealthGateTest {
    /**
     * Three health values: all working, route only, and route only but with readiness bytes
     * counted, which the gate treats as traffic progress.
     */
    private val healthy = TunnelHealth(ipRouteAvailable = true, dnsAvailable = true, httpsAvailable = true)
    private val silent = TunnelHealth(ipRouteAvailable = true, dnsAvailable = false, httpsAvailable = false)
    private val progressing = silent.copy(readinessBytes = 4096)

    /** Runs waitUntil on a fake clock where each check takes 100 ms; returns result and attempts. */
    private fun waitWith(results: List<TunnelHealth>): Pair<TunnelHealth, Int> {
        var now = 0L
        var attempts = 0
        val health = StartupHealthGate.waitUntil(
            deadlineMillis = 1_000,
            nowMillis = { now },
            sleepMillis = { now += it },
            shouldContinue = { true },
            check = { now += 100; results[minOf(attempts, results.size - 1)] },
            overallDeadlineMillis = 3_000,
            onAttempt = { attempt, _ -> attempts = attempt },
        )
        return health to attempts
    }

    @Test
    fun startupWaitGrantsGraceOnlyAfterTrafficProgress() {
        // Checks at 0 and 850 ms; the next would start at 1 700, past the 1 000 ms deadline.
        assertEquals(silent to 2, waitWith(listOf(silent, silent, healthy)))
        // Progress extends the deadline once (capped at the overall 3 000), so the third check runs.
        assertEquals(healthy to 3, waitWith(listOf(progressing, silent, healthy)))
        // When shouldContinue is false from the start, the shared unavailable instance is returned
        // and check is never called.
        assertSame(
            TunnelHealth.unavailable,
            StartupHealthGate.waitUntil(1_000, 750, { 0L }, {}, { false }, { error("no check") }),
        )
    }

    @Test
    fun fallbackRules() {
        // No traffic is confirmed only for a silent result when no traffic was seen.
        assertTrue(StartupHealthGate.confirmedNoTraffic(silent, sawTraffic = false))
        assertFalse(StartupHealthGate.confirmedNoTraffic(silent, sawTraffic = true))
        // Readiness bytes count as traffic even when sawTraffic is false.
        assertFalse(StartupHealthGate.confirmedNoTraffic(progressing, sawTraffic = false))
        // Nothing sampled on the owned network: a failure can't be measured.
        assertFalse(StartupHealthGate.confirmedNoTraffic(TunnelHealth.unavailable, sawTraffic = false))
        // With these numbers, 2 silent routes out of 3 remaining asks for new routes, while 1 of 3
        // or 2 of 2 does not.
        assertTrue(StartupHealthGate.shouldCheckForNewRoutes(confirmedNoTraffic = 2, remainingRoutes = 3))
        assertFalse(StartupHealthGate.shouldCheckForNewRoutes(confirmedNoTraffic = 1, remainingRoutes = 3))
        assertFalse(StartupHealthGate.shouldCheckForNewRoutes(confirmedNoTraffic = 2, remainingRoutes = 2))
    }

    @Test
    fun establishedScheduleChecksThePathBetweenFullChecks() {
        // While connected and able to check the path, the next check comes after 5 s instead of
        // the full 12 s.
        assertEquals(5_000L, EstablishedHealthSchedule.delayMillis(12_000, confirming = false, canCheckPath = true))
        assertEquals(12_000L, EstablishedHealthSchedule.delayMillis(12_000, confirming = false, canCheckPath = false))
        // A negative remaining time is clamped to 0.
        assertEquals(0L, EstablishedHealthSchedule.delayMillis(-5, confirming = false, canCheckPath = true))
        // While confirming, the delay is 1 s.
        assertEquals(1_000L, EstablishedHealthSchedule.delayMillis(12_000, confirming = true, canCheckPath = true))
        val noPathCheck = { error("path checked") }
        // noPathCheck throws if called. This proves the next three cases decide without probing
        // the path: confirming or no time left gives false, and no path check gives true.
        assertFalse(EstablishedHealthSchedule.deferFullCheck(12_000, confirming = true, canCheckPath = true, pathResponds = noPathCheck))
        assertFalse(EstablishedHealthSchedule.deferFullCheck(0, confirming = false, canCheckPath = true, pathResponds = noPathCheck))
        assertTrue(EstablishedHealthSchedule.deferFullCheck(12_000, confirming = false, canCheckPath = false, pathResponds = noPathCheck))
        // Otherwise the decision follows the path probe's answer.
        assertFalse(EstablishedHealthSchedule.deferFullCheck(12_000, confirming = false, canCheckPath = true) { false })
        assertTrue(EstablishedHealthSchedule.deferFullCheck(12_000, confirming = false, canCheckPath = true) { true })
    }
}
