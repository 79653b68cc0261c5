/*
 * Numbers startup attempts so a running attempt can tell when a newer begin or a cancel has
 * superseded it.
 */
package digital.svoboda.android.vpn

import java.util.concurrent.atomic.AtomicLong

class StartupAttemptFence {
    private val generation = AtomicLong(0)

    fun begin(): Long = generation.incrementAndGet()

    fun cancel() {
        generation.incrementAndGet()
    }

    fun isCurrent(attemptId: Long): Boolean = generation.get() == attemptId

    fun requireCurrent(attemptId: Long) {
        // An interrupted thread also counts as a cancelled attempt.
        if (!isCurrent(attemptId) || Thread.currentThread().isInterrupted) {
            throw InterruptedException("VPN startup was cancelled.")
        }
    }
}
