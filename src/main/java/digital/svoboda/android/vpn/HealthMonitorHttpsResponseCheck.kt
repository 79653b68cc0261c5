/*
 * Wraps a health probe's HTTPS-response check as a no-argument Boolean function.
 */
package digital.svoboda.android.vpn

@Suppress("FunctionName")
internal fun HealthMonitorHttpsResponseCheck(healthProbe: AndroidTunnelHealthProbe): () -> Boolean {
    return healthProbe::hasHttpsResponse
}
