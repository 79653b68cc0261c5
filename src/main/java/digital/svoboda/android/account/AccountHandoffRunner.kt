/*
 * Admits one token-driven handoff at a time and runs its work in a coroutine on a claimed
 * resource. Recently seen tokens are rejected by their SHA-256 digest. submit hashes the token,
 * prunes expired digests, rejects duplicate or overlapping submissions, claims a resource, records
 * the digest and then launches the work. The coroutine publishes Imported or Failed and releases
 * the claimed resource when it ends. seen, activeDigest and the state are shared between submit,
 * noteInterrupted and the coroutine's completion blocks, all under the instance monitor.
 */
package digital.svoboda.android.account

import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountHandoffRunner<T>(
    private val scope: CoroutineScope,
    private val elapsedMillis: () -> Long,
    private val claim: () -> T?,
    private val release: (T) -> Unit,
) {
    sealed interface State {
        object Idle : State
        object Receiving : State
        data class Imported(val routes: Int) : State
        object Interrupted : State
        object Failed : State
    }

    enum class Admission { Started, Duplicate, Busy }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()
    private val seen = linkedMapOf<String, Long>()
    private var activeDigest: String? = null

    @Synchronized
    fun noteInterrupted() {
        // Interrupted is recorded only from Idle, so it never overwrites a running handoff or a
        // published result.
        if (mutableState.value == State.Idle) mutableState.value = State.Interrupted
    }

    @Synchronized
    fun submit(token: String, work: suspend (T) -> Int?): Admission {
        // Only the lowercase hex digest of the token's UTF-8 bytes is kept, never the token
        // itself.
        val digest = MessageDigest.getInstance("SHA-256").digest(token.encodeToByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val now = elapsedMillis()
        // Entries at least 300000 ms old are dropped before the duplicate check; a digest recorded
        // at 1000 is forgotten once elapsedMillis reaches 301000.
        seen.entries.removeAll { now - it.value >= REPLAY_WINDOW_MILLIS }
        // Duplicate is checked before Busy, so resubmitting the running token reports Duplicate.
        if (digest == activeDigest || digest in seen) return Admission.Duplicate
        if (activeDigest != null) return Admission.Busy
        // A null claim returns Busy without recording the digest, so the same token can be
        // submitted again.
        val claimed = claim() ?: return Admission.Busy
        // seen keeps insertion order, so at 32 entries the oldest digest is evicted first.
        if (seen.size >= REPLAY_MAX) seen.remove(seen.keys.first())
        seen[digest] = now
        activeDigest = digest
        mutableState.value = State.Receiving
        // UNDISPATCHED runs work on the caller's thread until it first suspends. If it never
        // suspends, the completion block re-enters the monitor that submit holds, and state may
        // already be Imported or Failed when Started is returned.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val routes = work(claimed)
                // Only the run that is still active clears the slot and publishes its result; no count means Failed.
                synchronized(this@AccountHandoffRunner) { if (activeDigest == digest) { activeDigest = null; mutableState.value = routes?.let { State.Imported(it) } ?: State.Failed } }
            } catch (_: CancellationException) {
                // Cancellation also marks Failed, then rethrows so the coroutine still ends
                // cancelled.
                synchronized(this@AccountHandoffRunner) { if (activeDigest == digest) { activeDigest = null; mutableState.value = State.Failed } }
                throw CancellationException()
            } catch (_: Throwable) {
                // Any other throwable is swallowed after marking Failed.
                synchronized(this@AccountHandoffRunner) { if (activeDigest == digest) { activeDigest = null; mutableState.value = State.Failed } }
            } finally {
                // NonCancellable lets release run even after cancellation, on the main dispatcher,
                // after the state is updated.
                withContext(NonCancellable + Dispatchers.Main.immediate) { release(claimed) }
            }
        }
        return Admission.Started
    }

    private companion object {
        const val REPLAY_WINDOW_MILLIS = 300_000L
        const val REPLAY_MAX = 32
    }
}
