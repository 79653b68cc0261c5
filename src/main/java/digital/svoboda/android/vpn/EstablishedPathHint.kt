/*
 * Runs a caller's path check on one background daemon thread and turns it into a yes or no within
 * a time limit. A rejected submission, timeout, failure or interruption all yield false, so the
 * caller waits at most about timeoutMillis.
 */
package digital.svoboda.android.vpn

import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class EstablishedPathHint(
    private val timeoutMillis: Long,
) {
    // At most one check runs at a time; a new check while one is busy is rejected.
    private val executor = ThreadPoolExecutor(
        0,
        1,
        10,
        TimeUnit.SECONDS,
        SynchronousQueue(),
    ) { runnable ->
        Thread(runnable, "svoboda-vpn-path-hint").apply { isDaemon = true }
    }

    fun check(pathResponds: () -> Boolean): Boolean {
        val result = try {
            executor.submit<Boolean> { pathResponds() }
        } catch (_: RejectedExecutionException) {
            // The single worker is still busy with an earlier check, so this one reports no
            // response.
            return false
        }
        try {
            val responded = result.get(timeoutMillis, TimeUnit.MILLISECONDS)
            result.cancel(true)
            return responded
        } catch (_: TimeoutException) {
            // cancel(true) interrupts a check that is still running, so the single worker can take
            // new work once it stops.
            result.cancel(true)
            return false
        } catch (_: ExecutionException) {
            result.cancel(true)
            return false
        } catch (_: InterruptedException) {
            // Restores the caller's interrupt flag, which was cleared when get threw.
            Thread.currentThread().interrupt()
            result.cancel(true)
            return false
        } catch (throwable: Throwable) {
            result.cancel(true)
            throw throwable
        }
    }
}
