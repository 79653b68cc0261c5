/*
 * Imports an access profile from user input while holding an exclusive write-fence ticket. It
 * derives the source URL, reads the saved manifest policy for that source, fetches candidate
 * bodies, parses them into a profile, and then commits the profile through SubscriptionStore. The
 * saved revision and content floor are passed to both loading and parsing, so both steps apply the
 * same minimums. Blocking callbacks check for coroutine cancellation.
 */
package digital.svoboda.android

import android.content.Context

import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.SubscriptionClientMetadata
import digital.svoboda.android.subscription.SubscriptionImportParser
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.SubscriptionWriteFence
import digital.svoboda.android.subscription.TransportManifestTrust

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun importAccessProfile(
    input: String,
    context: Context,
    ticket: SubscriptionWriteFence.Exclusive
): ImportedAccessProfile {
    val source = subscriptionSourceUrlFromInput(input)
    // Captured so the blocking callbacks below can observe cancellation
    val scopeContext = coroutineContext
    val manifest = SubscriptionStore.savedManifestPolicy(context, source)
    // Signed manifests are required once a revision is saved for this source, or when the trimmed
    // input itself asks for a signed bootstrap.
    val signedOnly = manifest.revision != null ||
        SubscriptionImportParser.requiresSignedBootstrap(input.trim())
    val candidates = SubscriptionImportParser.loadInputCandidatesWithOrigins(
        input = input,
        requireSignedManifest = signedOnly,
        knownOrigins = manifest.origins,
        manifestVerifier = TransportManifestTrust.verifier(context),
        minimumManifestRevision = manifest.revision,
        minimumManifestContentFloor = manifest.contentFloor,
        clientMetadata = { url -> SubscriptionClientMetadata.headerFor(context, url) },
        checkCancellation = { scopeContext.ensureActive() }
    )
    val profile = SubscriptionImportParser.parseAccessProfileCandidates(
        bodies = candidates,
        manifestVerifier = TransportManifestTrust.verifier(context),
        minimumManifestRevision = manifest.revision,
        minimumManifestContentFloor = manifest.contentFloor,
        requireSignedManifest = signedOnly
    )
    // If acceptProfileWrite returns false, check throws IllegalStateException with this message;
    // the lambda either throws on cancellation or answers true.
    check(
        SubscriptionStore.acceptProfileWrite(context, ticket, source, profile) {
            scopeContext.ensureActive()
            true
        }
    ) { "Subscription changed. Try the import again." }
    return profile
}
