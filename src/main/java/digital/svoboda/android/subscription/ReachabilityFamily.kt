package digital.svoboda.android.subscription

/**
 * Private to this file. Only TCP and UDP are told apart.
 */
private enum class ReachabilityFamily {
    TCP,
    UDP,
}
