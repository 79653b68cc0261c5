package digital.svoboda.android.vpn

fun closeRouteRuntimeBeforeFallback(
    closeService: () -> Unit,
    releasePlatformState: () -> Unit,
) {
    // Platform state is released only after the old route stopped; otherwise fallback aborts.
    try {
        closeService()
    } catch (error: Throwable) {
        throw IllegalStateException(
            "The previous VPN route did not stop; fallback was aborted.",
            error,
        )
    }
    releasePlatformState()
}
