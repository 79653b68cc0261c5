/*
 * Holds the startup timing budgets and a polling loop that waits for a tunnel to report healthy.
 * waitUntil checks repeatedly, sleeping between tries, until it sees a healthy result, is told to
 * stop or runs out of time, and then returns the last health it saw.
 */
package digital.svoboda.android.vpn

internal object StartupHealthGate {
    const val ColdStartBudgetMillis = 16_000L
    const val ColdStartRefreshReserveMillis = 5_000L
    const val EarlyRefreshBudgetMillis = 3_000L
    const val RouteAttemptBudgetMillis = 5_000L
    const val ProgressGraceMillis = 5_000L
    const val EstablishedRecoveryBudgetMillis = 30_000L

    /**
     * True only when route failure can be measured and neither the health check nor the caller saw
     * any traffic.
     */
    fun confirmedNoTraffic(health: TunnelHealth, sawTraffic: Boolean): Boolean =
        health.canMeasureRouteFailure && !health.hasTrafficProgress && !sawTraffic

    fun shouldCheckForNewRoutes(confirmedNoTraffic: Int, remainingRoutes: Int): Boolean =
        confirmedNoTraffic >= 2 && remainingRoutes >= 3

    fun waitUntil(
        deadlineMillis: Long,
        retryDelayMillis: Long = 750L,
        nowMillis: () -> Long,
        sleepMillis: (Long) -> Unit,
        shouldContinue: () -> Boolean,
        check: (Long) -> TunnelHealth,
        overallDeadlineMillis: Long = Long.MAX_VALUE,
        onAttempt: (Int, TunnelHealth) -> Unit = { _, _ -> },
    ): TunnelHealth {
        var attempts = 0
        var health = TunnelHealth.unavailable
        // The overall deadline caps both the normal deadline and the grace-extended one.
        var effectiveDeadline = minOf(deadlineMillis, overallDeadlineMillis)
        // E.g. a deadline of 10,000 with an overall deadline of 12,000 extends only to 12,000, not
        // 15,000.
        val extendedDeadline = minOf(deadlineMillis + ProgressGraceMillis, overallDeadlineMillis)
        var graceUsed = false
        while (shouldContinue()) {
            val remaining = effectiveDeadline - nowMillis()
            if (remaining <= 0L) break
            attempts += 1
            // Each check is given the milliseconds left before the current deadline.
            health = check(remaining)
            onAttempt(attempts, health)
            if (health.isHealthy) return health
            // The first sign of traffic progress extends the deadline once.
            if (!graceUsed && health.hasTrafficProgress) {
                effectiveDeadline = extendedDeadline
                graceUsed = true
            }
            val sleepRemaining = effectiveDeadline - nowMillis()
            if (sleepRemaining > 0L && shouldContinue()) {
                // Never sleeps past the deadline, e.g. 400 ms left gives a 400 ms sleep instead of
                // 750 ms.
                sleepMillis(minOf(retryDelayMillis, sleepRemaining))
            }
        }
        // If no check ran, this is still TunnelHealth.unavailable.
        return health
    }
}
