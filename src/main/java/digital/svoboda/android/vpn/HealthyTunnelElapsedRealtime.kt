/*
 * Monotonic elapsed-realtime clock that counts from boot and ignores wall-clock changes, used for
 * startup and health deadlines.
 */
package digital.svoboda.android.vpn

import android.os.SystemClock

internal val HealthyTunnelElapsedRealtime: () -> Long = SystemClock::elapsedRealtime
