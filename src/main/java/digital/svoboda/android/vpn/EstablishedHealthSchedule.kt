/*
 * Chooses the wait before the next established-tunnel health check and whether the full check may
 * be put off, with path checks, when allowed, shortening waits to at most 5 s.
 */
package digital.svoboda.android.vpn

internal object EstablishedHealthSchedule {
    const val FullIntervalMillis = 15_000L

    private const val PathIntervalMillis = 5_000L
    private const val ConfirmationDelayMillis = 1_000L

    fun delayMillis(untilFullCheck: Long, confirming: Boolean, canCheckPath: Boolean): Long {
        if (confirming) return ConfirmationDelayMillis
        val remaining = untilFullCheck.coerceAtLeast(0)
        // E.g. 12,000 ms until the full check waits 5,000 ms when a path check is possible,
        // otherwise all 12,000 ms.
        return if (canCheckPath) minOf(remaining, PathIntervalMillis) else remaining
    }

    fun deferFullCheck(
        untilFullCheck: Long,
        confirming: Boolean,
        canCheckPath: Boolean,
        pathResponds: () -> Boolean,
    ): Boolean = !confirming && untilFullCheck > 0 && (!canCheckPath || pathResponds())
}
