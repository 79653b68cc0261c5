package digital.svoboda.android.subscription

/** Failure raised while importing a subscription. */
open class SubscriptionImportException(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
