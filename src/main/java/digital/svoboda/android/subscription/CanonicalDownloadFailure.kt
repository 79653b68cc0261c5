/*
 * Exception carrying one of five download problems, each turned into a fixed message for
 * SubscriptionImportException, while problem stays readable so retry logic can branch on it.
 */
package digital.svoboda.android.subscription

class CanonicalDownloadFailure(val problem: Problem) :
    SubscriptionImportException(
        when (problem) {
            Problem.NotFound -> "Subscription link not found."
            Problem.Gone -> "Subscription expired."
            Problem.TimedOut -> "The subscription server timed out."
            Problem.Unavailable -> "The signed route list could not be downloaded reliably."
            Problem.Unverified -> "The subscription could not be verified."
        },
    ) {
    enum class Problem {
        NotFound,
        Gone,
        TimedOut,
        Unavailable,
        Unverified,
    }
}
