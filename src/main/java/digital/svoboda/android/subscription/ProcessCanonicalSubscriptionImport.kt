/*
 * Runs at most one canonical subscription import at a time and publishes its progress as a
 * StateFlow. submit and retry each reserve an exclusive profile write fence from
 * SubscriptionStore, then start launches the work. fetch downloads and verifies the routes on the
 * IO dispatcher, the store accepts them under that fence, and the fence is released on every
 * outcome. The shared attempt keeps the source and retry guard that a later retry needs.
 */
package digital.svoboda.android.subscription

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProcessCanonicalSubscriptionImport {
    sealed interface State {
        object Idle : State
        object Importing : State
        data class Imported(val routes: Int) : State
        data class Failed(val problem: CanonicalDownloadFailure.Problem, val canRetry: Boolean) : State
    }

    /**
     * SupervisorJob stops one failed import from cancelling the scope for later ones, and
     * Main.immediate brings state writes after withContext back to the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * Cleared when an import succeeds or is cancelled but kept after a failure, so retry and a
     * repeated submit of the same source can still find it.
     */
    private var attempt: CanonicalImportAttempt? = null

    fun submit(context: Context, source: String, expected: SubscriptionWriteFence.Refresh? = null): Boolean {
        val current = attempt
        // A repeated submit of the delivery already held is refused unless its last import failed.
        // The refresh generation must also match any expected fence.
        if (current?.holdsDelivery(source) == true) {
            val failure = mutableState.value as? State.Failed ?: return false
            val generation = SubscriptionStore.beginProfileRefresh() ?: return false
            if (expected != null && expected.generation != generation.generation) return false
            // The same delivery keeps its pending retry while its guard is still current.
            if (keepRetryIfCurrent(current, failure, generation)) return true
        }
        // A stale guard or a different source reserves a new exclusive write, checked against
        // expected when given, and replaces the old attempt.
        val replacement = SubscriptionStore.beginProfileWrite(expected) ?: return false
        val newAttempt = CanonicalImportAttempt(
            source = source,
            retryGuard = SubscriptionStore.profileRetryGuard(replacement),
        )
        attempt = newAttempt
        start(context, newAttempt, replacement)
        return true
    }

    fun retry(context: Context): Boolean {
        val failure = mutableState.value as? State.Failed ?: return false
        val current = attempt ?: return false
        if (!current.canRetry(failure.problem)) return false
        val generation = SubscriptionStore.beginProfileRefresh() ?: return false
        if (!keepRetryIfCurrent(current, failure, generation)) return false
        val replacement = SubscriptionStore.beginProfileWrite(checkNotNull(current.retryGuard)) ?: return false
        // canRetry has just passed, so takeRetry is expected to succeed, and check throws
        // otherwise.
        check(current.takeRetry(failure.problem))
        start(context, current, replacement)
        return true
    }

    private fun keepRetryIfCurrent(
        current: CanonicalImportAttempt,
        failure: State.Failed,
        generation: SubscriptionWriteFence.Refresh,
    ): Boolean {
        if (current.hasCurrentRetryGuard(generation)) return true
        // Once the guard no longer matches the current generation, the source is dropped and the
        // shown failure stops offering a retry.
        current.discardSource()
        mutableState.value = failure.copy(canRetry = false)
        return false
    }

    private fun start(
        context: Context,
        current: CanonicalImportAttempt,
        replacement: SubscriptionWriteFence.Exclusive,
    ) {
        val appContext = context.applicationContext
        // A discarded source makes checkNotNull throw before any state or fence work begins here.
        val source = checkNotNull(current.source)
        mutableState.value = State.Importing
        // UNDISPATCHED runs the body on the caller's thread up to withContext instead of waiting
        // for a main-thread dispatch.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val imported = withContext(Dispatchers.IO) {
                    // The IO coroutine's context is captured so the fetch and store callbacks
                    // throw CancellationException once the job is cancelled.
                    val activeContext = coroutineContext
                    val routes = fetch(appContext, source) { activeContext.ensureActive() }
                    // A false result fails check with IllegalStateException, which the generic
                    // handler reports as a non-retryable Unverified failure.
                    check(
                        SubscriptionStore.acceptProfileWrite(appContext, replacement, source, routes) {
                            activeContext.ensureActive()
                            true
                        },
                    )
                    routes.nodes.size
                }
                // Clearing the attempt makes a later submit of the same source start afresh.
                attempt = null
                mutableState.value = State.Imported(imported)
            } catch (error: CancellationException) {
                attempt = null
                mutableState.value = State.Idle
                throw error
            } catch (error: CanonicalDownloadFailure) {
                // The failure stays retryable only when the attempt has a retry guard and allows
                // this problem. Otherwise its source is discarded.
                val retryable = current.retryGuard != null && current.canRetry(error.problem)
                if (!retryable) current.discardSource()
                mutableState.value = State.Failed(error.problem, retryable)
            } catch (_: Exception) {
                current.discardSource()
                mutableState.value = State.Failed(CanonicalDownloadFailure.Problem.Unverified, canRetry = false)
            } finally {
                // Releases the fence after success, failure and cancellation alike.
                SubscriptionStore.finishProfileWrite(replacement)
            }
        }
    }

    fun fetch(
        context: Context,
        source: String,
        checkCancellation: () -> Unit,
    ): ImportedAccessProfile.SvobodaRoutes {
        // The origins, revision and content floor saved for this source are the minimums the new
        // manifest must meet.
        val manifestPolicy = SubscriptionStore.savedManifestPolicy(context, source)
        val verifier = TransportManifestTrust.verifier(context)
            ?: throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Unverified)
        val candidates = SubscriptionImportParser.loadInputCandidatesWithOrigins(
            input = source,
            knownOrigins = manifestPolicy.origins,
            manifestVerifier = verifier,
            minimumManifestRevision = manifestPolicy.revision,
            minimumManifestContentFloor = manifestPolicy.contentFloor,
            clientMetadata = { url -> SubscriptionClientMetadata.headerFor(context, url) },
            checkCancellation = checkCancellation,
        )
        // Only a SvobodaRoutes profile with a manifest revision is accepted, and anything else
        // becomes Unverified.
        return (
            SubscriptionImportParser.parseAccessProfileCandidates(
                bodies = candidates,
                manifestVerifier = verifier,
                minimumManifestRevision = manifestPolicy.revision,
                minimumManifestContentFloor = manifestPolicy.contentFloor,
                requireSignedManifest = true,
            ) as? ImportedAccessProfile.SvobodaRoutes
            )
            ?.takeIf { it.manifestRevision != null }
            ?: throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Unverified)
    }
}
