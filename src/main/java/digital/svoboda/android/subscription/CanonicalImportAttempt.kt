/*
 * Tracks one import of a canonical subscription link: its source, an optional refresh guard and a
 * single retry. The identity is computed once at construction, so matches keeps working after
 * discardSource clears the source, while holdsDelivery and canRetry then return false.
 */
package digital.svoboda.android.subscription

internal class CanonicalImportAttempt(
    source: String,
    retryGuard: SubscriptionWriteFence.Refresh? = null,
) {
    var source: String? = source
        private set

    var retryGuard: SubscriptionWriteFence.Refresh? = retryGuard
        private set

    /**
     * checkNotNull makes construction throw when the source yields no identity.
     */
    private val identity = checkNotNull(SubscriptionIdentity.fromUrl(source))
    private var retryUsed = false

    // Only transient failures may be retried, and only once per attempt.
    fun canRetry(problem: CanonicalDownloadFailure.Problem) =
        this.source != null && !retryUsed && problem in setOf(
            CanonicalDownloadFailure.Problem.TimedOut,
            CanonicalDownloadFailure.Problem.Unavailable,
        )

    fun matches(candidate: String) = identity == SubscriptionIdentity.fromUrl(candidate)

    fun holdsDelivery(candidate: String) = source != null && matches(candidate)

    fun hasCurrentRetryGuard(current: SubscriptionWriteFence.Refresh) =
        retryGuard?.generation == current.generation

    fun discardSource() {
        source = null
        retryGuard = null
    }

    fun takeRetry(problem: CanonicalDownloadFailure.Problem): Boolean {
        // The check runs before the flag is set, so a refused problem such as Unverified leaves
        // the retry unused for a later TimedOut.
        if (!canRetry(problem)) return false
        retryUsed = true
        return true
    }
}
