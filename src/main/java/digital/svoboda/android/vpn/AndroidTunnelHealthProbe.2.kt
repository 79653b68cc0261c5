package digital.svoboda.android.vpn

internal const val TUNNEL_HEALTH_URL = "https://www.cloudflare.com/cdn-cgi/trace"

internal const val VPN_STARTUP_PAYLOAD_BYTES = 32 * 1024

private const val CONTROL_DOWNLOAD_URL = "https://speed.cloudflare.com/__down"

internal fun tunnelHealthFailClosedOnInterrupt(check: () -> TunnelHealth): TunnelHealth =
    try {
        check()
    } catch (_: InterruptedException) {
        // Restores the interrupt flag so callers still see the cancellation; an interrupt counts
        // as unavailable health.
        Thread.currentThread().interrupt()
        TunnelHealth.unavailable
    }
