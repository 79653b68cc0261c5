package digital.svoboda.android.subscription

private const val MAXIMUM_BODY = 2 * 1024 * 1024

/**
 * A missing Content-Encoding counts as identity.
 */
internal fun identity(coding: String?): Boolean = coding == null ||
    coding.equals("identity", ignoreCase = true)
