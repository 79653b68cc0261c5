/*
 * Tracks a generation counter so work started under one number can detect that a later begin has
 * moved it on, and abort with a CancellationException.
 */
package digital.svoboda.android.vpn

import java.util.concurrent.CancellationException

class ConnectionIntentFence {
    @Volatile
    private var generation = 0L

    fun snapshot(): Long = generation

    @Synchronized
    fun begin(): Long = ++generation

    @Synchronized
    fun beginIfCurrent(expected: Long): Long {
        requireCurrent(expected)
        return ++generation
    }

    fun isCurrent(expected: Long): Boolean = generation == expected

    fun requireCurrent(expected: Long) {
        if (!isCurrent(expected)) throw CancellationException("VPN request was cancelled or superseded.")
    }

    @Synchronized
    fun <T> withCurrent(expected: Long, action: () -> T): T {
        // Holding the lock keeps begin calls out until the action has finished.
        requireCurrent(expected)
        return action()
    }
}
