/*
 * Elapsed-realtime clock the startup route search uses for its deadline.
 */
package digital.svoboda.android.vpn

import android.os.SystemClock

internal val WinnerElapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
