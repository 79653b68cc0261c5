/*
 * Blocking sleep between checks; an interrupt during it throws InterruptedException.
 */
package digital.svoboda.android.vpn

internal val HealthyTunnelSleep: (Long) -> Unit = Thread::sleep
