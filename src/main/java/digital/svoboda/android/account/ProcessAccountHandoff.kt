/*
 * Redeems an account handoff link in the background and stores the route profile it leads to.
 * submit turns the link into a token and hands a job to a shared runner, which holds claim and
 * release hooks for SubscriptionStore's profile write and gives the job the claimed fence as it.
 * The job sets a persisted flag, runs fetch on an IO thread under a time limit, writes the profile
 * through the fence, and then clears the flag. observeInterruption checks that flag while the
 * runner is idle, so a flag left by a run that never reached its cleanup is reported through the
 * runner's state.
 */
package digital.svoboda.android.account

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.subscription.SubscriptionImportParser
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionWriteFence
import digital.svoboda.android.subscription.TransportManifestTrust
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object ProcessAccountHandoff {
    /**
     * Cap on the whole redeem-and-download step; past 90 000 ms withTimeoutOrNull cancels it, and
     * the job yields null without writing.
     */
    private const val FETCH_LIMIT_MILLIS = 90_000L
    private const val INTERRUPTED = "redemption_started"
    /**
     * SupervisorJob keeps one failed run from cancelling the shared scope, and elapsedRealtime is
     * a monotonic clock that wall-clock changes do not affect.
     */
    private val runner = AccountHandoffRunner<SubscriptionWriteFence.Exclusive>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        elapsedMillis = { SystemClock.elapsedRealtime() },
        claim = { SubscriptionStore.beginProfileWrite() },
        release = SubscriptionStore::finishProfileWrite,
    )

    val state: StateFlow<AccountHandoffRunner.State> = runner.state

    // Holds a flag that stays set while a redemption is in flight, so an interrupted one can be noticed later.
    fun marker(context: Context): SharedPreferences =
        context.getSharedPreferences("svoboda-account-handoff", Context.MODE_PRIVATE)

    fun observeInterruption(context: Context) {
        // Only checked while idle, because during a run the flag belongs to that run and says
        // nothing about an earlier one.
        if (runner.state.value == AccountHandoffRunner.State.Idle &&
            marker(context).getBoolean(INTERRUPTED, false)
        ) {
            runner.noteInterrupted()
        }
    }

    private fun fetch(context: Context, rawUrl: String, channel: String): Pair<String, ImportedAccessProfile.SvobodaRoutes> {
        val sourceUrl = AccountPortal.redeemHandoff(rawUrl, channel)
        val policy = SubscriptionStore.savedManifestPolicy(context, sourceUrl)
        val minimumRevision = policy.revision
        val contentFloor = policy.contentFloor
        // A saved revision forces signing: with revision 7 stored, an unsigned manifest is refused
        // for this source, whatever the URL says.
        val signedBootstrap = minimumRevision != null || SubscriptionImportParser.requiresSignedBootstrap(sourceUrl)
        val trust = TransportManifestTrust.verifier(context)
        // Passes in the saved origins, revision floor and content floor, plus a builder for the
        // client header of each target.
        val candidates = SubscriptionImportParser.loadInputCandidatesWithOrigins(
            input = sourceUrl,
            requireSignedManifest = signedBootstrap,
            knownOrigins = policy.origins,
            manifestVerifier = trust,
            minimumManifestRevision = minimumRevision,
            minimumManifestContentFloor = contentFloor,
            { target -> SubscriptionClientMetadata.headerFor(context, target) },
        )
        val profile =
            SubscriptionImportParser.parseAccessProfileCandidates(
                bodies = candidates,
                manifestVerifier = trust,
                minimumManifestRevision = minimumRevision,
                minimumManifestContentFloor = contentFloor,
                requireSignedManifest = signedBootstrap,
            )
        // Throws IllegalArgumentException when the result is not a route profile, or when signing
        // was required but the profile has no revision.
        require(profile is ImportedAccessProfile.SvobodaRoutes && (!signedBootstrap || profile.manifestRevision != null))
        return sourceUrl to profile
    }

    fun submit(context: Context, rawUrl: String, channel: String): AccountHandoffRunner.Admission? {
        // A link that the portal cannot turn into a token yields null, and no job is submitted.
        val token = try {
            AccountPortal.handoffToken(rawUrl, channel)
        } catch (exception: IllegalArgumentException) {
            return null
        }
        // The application context outlives the caller, so the job does not hold on to an Activity.
        val applicationContext = context.applicationContext
        return runner.submit(token) {
            var marked = false
            try {
                withContext(Dispatchers.IO) {
                    // If the commit fails, check throws before marked is set, so finally leaves
                    // the flag alone.
                    check(marker(applicationContext).edit().putBoolean(INTERRUPTED, true).commit())
                    marked = true
                }
                val fetched = withTimeoutOrNull(FETCH_LIMIT_MILLIS) {
                    // runInterruptible turns cancellation, including the timeout, into an
                    // interrupt of the thread blocked on the network call.
                    runInterruptible(Dispatchers.IO) { fetch(applicationContext, rawUrl, channel) }
                } ?: return@submit null
                var replacedNodes: Int? = null
                withContext(Dispatchers.IO) {
                    // Captured so that the non-suspending write callback can still check for
                    // cancellation.
                    val writeContext = coroutineContext
                    writeContext.ensureActive()
                    // The callback checks cancellation again when the store invokes it, so a
                    // cancelled job throws there instead of returning true.
                    if (SubscriptionStore.acceptProfileWrite(applicationContext, it, fetched.first, fetched.second) {
                            writeContext.ensureActive()
                            true
                        }) {
                        // Only an accepted write is counted: an accepted 12-node profile returns
                        // 12, and a rejected one leaves null.
                        replacedNodes = fetched.second.nodes.size
                    }
                }
                // This count, or null, is the job's result as the runner receives it.
                replacedNodes
            } finally {
                if (marked) {
                    // NonCancellable: a cancelled run still clears the flag it wrote.
                    withContext(NonCancellable + Dispatchers.IO) {
                        marker(applicationContext).edit().remove(INTERRUPTED).commit()
                    }
                }
            }
        }
    }
}
