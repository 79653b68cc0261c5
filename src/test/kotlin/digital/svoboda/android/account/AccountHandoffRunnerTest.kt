/*
 * Checks AccountHandoffRunner's admission rules against a real SubscriptionWriteFence and a clock
 * moved by hand. It covers one handoff at a time, refusal of a token seen within five minutes, and
 * the Failed state for an empty or thrown result. The runner's scope uses the main dispatcher, so
 * an import's result reaches state only after settle drains the main looper. Each test instance
 * has its own runner and fence, so every test starts with the fence free.
 */
package digital.svoboda.android.account

import android.os.Looper
import digital.svoboda.android.subscription.SubscriptionWriteFence
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountHandoffRunnerTest {
    /**
     * The elapsed clock the runner reads; the tests advance it by hand and never by real time.
     */
    private var now = 1_000L
    // Joined as ProcessAccountHandoff joins it: the store's write fence claims and releases.
    private val fence = SubscriptionWriteFence()
    private val runner = AccountHandoffRunner<SubscriptionWriteFence.Exclusive>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        elapsedMillis = { now },
        claim = { fence.beginExclusive() },
        release = fence::finish,
    )

    /**
     * Runs everything queued on the main looper, where the runner's coroutines resume.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun admitsOneHandoffAtATimeAndRefusesReplayForFiveMinutes() {
        val result = CompletableDeferred<Int?>()
        // The first submit claims the fence and suspends on result, so the runner stays Receiving
        // while the next two submits arrive.
        assertEquals(AccountHandoffRunner.Admission.Started, runner.submit("token-a") { result.await() })
        assertEquals(AccountHandoffRunner.State.Receiving, runner.state.value)
        // The same token while it is in flight is Duplicate; a different token finds the fence
        // held and is Busy.
        assertEquals(AccountHandoffRunner.Admission.Duplicate, runner.submit("token-a") { 1 })
        assertEquals(AccountHandoffRunner.Admission.Busy, runner.submit("token-b") { 1 })

        result.complete(3)
        settle()
        assertEquals(AccountHandoffRunner.State.Imported(3), runner.state.value)
        // The fence was released on the main dispatcher.
        fence.beginExclusive().also { assertNotNull(it) }?.let(fence::finish)

        // The first submit was at 1 000, so at 300 999 only 299 999 ms have passed and token-a is
        // still a replay; at 301 000 the full 300 000 ms have passed and it is admitted again.
        now += 299_999L
        assertEquals(AccountHandoffRunner.Admission.Duplicate, runner.submit("token-a") { 1 })
        now += 1L
        assertEquals(AccountHandoffRunner.Admission.Started, runner.submit("token-a") { 2 })
        settle()
        assertEquals(AccountHandoffRunner.State.Imported(2), runner.state.value)
    }

    @Test
    fun failedClaimRecordsNothingAndNoResultOrErrorFails() {
        // The test holds the fence itself, so the runner's claim fails. That Busy refusal does not
        // record token-c, which is why the same token is Started once the fence is free.
        val held = fence.beginExclusive()!!
        assertEquals(AccountHandoffRunner.Admission.Busy, runner.submit("token-c") { 1 })
        fence.finish(held)
        // A declined write or timed-out fetch returns no count.
        assertEquals(AccountHandoffRunner.Admission.Started, runner.submit("token-c") { null })
        settle()
        assertEquals(AccountHandoffRunner.State.Failed, runner.state.value)
        // A thrown error ends in Failed, just as a null count does.
        assertEquals(AccountHandoffRunner.Admission.Started, runner.submit("token-d") { error("refused") })
        settle()
        assertEquals(AccountHandoffRunner.State.Failed, runner.state.value)
        // With no handoff in flight, noteInterrupted leaves the Failed state unchanged.
        runner.noteInterrupted()
        assertEquals(AccountHandoffRunner.State.Failed, runner.state.value)
    }
}
