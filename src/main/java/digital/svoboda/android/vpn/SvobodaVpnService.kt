package digital.svoboda.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.ContextCompat
import digital.svoboda.android.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The app's Android VPN service. Every start, restart and stop begins a new connection intent,
 * so work begun for an older one (a status write, a restart) finds itself superseded.
 */
class SvobodaVpnService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START, SERVICE_INTERFACE -> {
                // Always-on VPN starts the service with SERVICE_INTERFACE and no intent of ours.
                val token = intent.getLongExtra(EXTRA_INTENT, -1L).takeIf { it >= 0 } ?: connectionIntent.begin()
                startForeground(NOTIFICATION_ID, notification(intent.getStringExtra(EXTRA_TITLE)))
                val requestedAt = if (intent.hasExtra(EXTRA_REQUESTED_AT)) intent.getLongExtra(EXTRA_REQUESTED_AT, 0L) else null
                connect(token, requestedAt)
            }
            ACTION_STOP -> stopTunnel(intent.getLongExtra(EXTRA_INTENT, connectionIntent.snapshot()))
            else -> stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked the permission.
        stopTunnel(connectionIntent.begin())
    }

    /**
     * The tunnel (routes, fallback, health monitor) is not built by this class yet: the start
     * fails plainly instead of reporting a connection.
     */
    private fun connect(token: Long, requestedAt: Long?) {
        try {
            connectionIntent.withCurrent(token) {
                VpnStatusStore.writeStartupFailure(this, TUNNEL_UNAVAILABLE_MESSAGE, null)
            }
        } catch (_: CancellationException) {
            // A newer start or stop owns the status.
        }
        startOutcome = token to false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopTunnel(token: Long) {
        physicalDiagnosticRequests = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        try {
            connectionIntent.withCurrent(token) {
                VpnStatusStore.write(this, VpnState.Disconnected, "VPN is disconnected.")
            }
        } catch (_: CancellationException) {
            // A newer start owns the status.
        }
    }

    private fun notification(title: String?): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title?.let { "Connecting to $it" } ?: "Connecting VPN")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_START = "digital.svoboda.android.vpn.START"
        private const val ACTION_STOP = "digital.svoboda.android.vpn.STOP"
        private const val EXTRA_INTENT = "connection_intent"
        private const val EXTRA_REQUESTED_AT = "requested_at"
        private const val EXTRA_TITLE = "title"
        private const val NOTIFICATION_CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val RESTART_POLL_MILLIS = 250L
        internal const val TUNNEL_UNAVAILABLE_MESSAGE = "The VPN tunnel could not be started."

        private val connectionIntent = ConnectionIntentFence()

        /** The connection intent whose start ended last, and whether it connected. */
        @Volatile
        private var startOutcome: Pair<Long, Boolean>? = null

        /** Set while the running tunnel lets this app's sockets bind to physical networks. */
        @Volatile
        internal var physicalDiagnosticRequests = false

        /** requestedAt is the elapsed-realtime of the user's request, kept for the startup report. */
        fun startDirect(context: Context, requestedAt: Long?) {
            start(context, connectionIntent.begin(), requestedAt, null)
        }

        /**
         * Restarts only if no start or stop came after expectedIntent, then waits until the new
         * start connects (true), fails, is superseded or runs out of its budget (false).
         */
        suspend fun restartDirect(context: Context, title: String, expectedIntent: Long): Boolean {
            val token = try {
                connectionIntent.beginIfCurrent(expectedIntent)
            } catch (_: CancellationException) {
                return false
            }
            start(context, token, SystemClock.elapsedRealtime(), title)
            val deadline = SystemClock.elapsedRealtime() + StartupHealthGate.ColdStartBudgetMillis
            while (connectionIntent.isCurrent(token) && SystemClock.elapsedRealtime() < deadline) {
                startOutcome?.takeIf { it.first == token }?.let { return it.second }
                delay(RESTART_POLL_MILLIS)
            }
            return false
        }

        fun stop(context: Context) {
            val token = connectionIntent.begin()
            context.startService(
                Intent(context, SvobodaVpnService::class.java)
                    .setAction(ACTION_STOP)
                    .putExtra(EXTRA_INTENT, token),
            )
        }

        fun connectionIntentSnapshot(): Long = connectionIntent.snapshot()

        fun isConnectionIntentCurrent(expected: Long): Boolean = connectionIntent.isCurrent(expected)

        /** True while any VPN network is up (only one VPN runs at a time on Android). */
        fun isSystemVpnActive(context: Context): Boolean = runCatching {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivity.allNetworks.any { network ->
                connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)

        fun allowsPhysicalDiagnosticRequests(): Boolean = physicalDiagnosticRequests

        private fun start(context: Context, token: Long, requestedAt: Long?, title: String?) {
            val intent = Intent(context, SvobodaVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_INTENT, token)
            requestedAt?.let { intent.putExtra(EXTRA_REQUESTED_AT, it) }
            title?.let { intent.putExtra(EXTRA_TITLE, it) }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}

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
