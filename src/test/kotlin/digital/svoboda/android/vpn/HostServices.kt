package digital.svoboda.android.vpn

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of services: Robolectric starts no service by itself, so [run] hands each start
 * the app asked for to onStartCommand of the one running SvobodaVpnService, as Android does; a
 * service that stopped itself is destroyed first.
 */
internal class StartedServices(private val app: Application) {
    /**
     * Null until the first start request, and set back to null when a service that stopped itself
     * is destroyed.
     */
    var service: ServiceController<SvobodaVpnService>? = null
        private set
    /**
     * Counts up across all starts, so each onStartCommand gets a new start id.
     */
    private var startId = 0

    fun run() {
        while (true) {
            // Loops until Robolectric's queue of started-service intents is empty, including
            // starts queued while earlier ones ran.
            val intent = shadowOf(app).nextStartedService ?: return
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            // A new service, created with the current intent, is built only when none is running.
            val running = service ?: Robolectric.buildService(SvobodaVpnService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Stops the service as the app does and destroys it. */
    fun close() {
        SvobodaVpnService.stop(app)
        // run delivers any start the stop call queued before the controller is destroyed.
        run()
        service?.destroy()
        service = null
    }
}

/**
 * The device's own network, Android's part that Robolectric leaves to the caller: its active
 * network becomes validated Wi-Fi Internet, and [deliver] hands each network callback the app has
 * registered what Android delivers for that network: available, its capabilities, not blocked.
 */
internal class DeviceNetwork(app: Application) {
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * checkNotNull makes construction fail if Robolectric reports no active network.
     */
    private val network = checkNotNull(connectivity.activeNetwork)
    /**
     * Building the capabilities also registers them for the active network with the shadow
     * connectivity manager, so constructing the class is enough to set up the device network.
     */
    private val capabilities = ShadowNetworkCapabilities.newInstance().also { wifi ->
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ).forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
    }
    /**
     * Callbacks already notified. told::add returns false for them, so deliver never notifies a
     * callback twice.
     */
    private val told = mutableSetOf<ConnectivityManager.NetworkCallback>()

    fun deliver() {
        shadowOf(connectivity).networkCallbacks.filter(told::add).forEach { callback ->
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
            callback.onBlockedStatusChanged(network, false)
        }
    }
}

/**
 * The tunnel checks' endpoints on this machine: the payload and trace paths served over HTTPS on
 * 127.0.0.2:443 with a certificate for the names the hosts file maps there, which the JVM's TLS
 * trusts until [close]; the tun stand-in's settings point the fixed check addresses at it. While
 * [carriesTraffic] is false, the checks' own requests through a tunnel (their URLs carry a nonce,
 * the payload probe's does not) get no answer, as over a route that carries no traffic.
 */
internal class LocalTunnelChecks(private val carriesTraffic: () -> Boolean = { true }) : Closeable {
    // Saved so close can restore the factory that was the default before init replaced it.
    private val hostTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val https: HttpsServer

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        https = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/__down") { exchange ->
                if (!answers(exchange)) return@createContext exchange.close()
                // The body size comes from the bytes= query value; for example, bytes=4096 sends
                // 4096 zero bytes. A query without it makes the handler throw.
                val bytes = Regex("bytes=(\\d+)").find(exchange.requestURI.query.orEmpty())!!.groupValues[1].toInt()
                exchange.sendResponseHeaders(200, bytes.toLong())
                exchange.responseBody.use { it.write(ByteArray(bytes)) }
            }
            createContext("/cdn-cgi/trace") { exchange ->
                if (!answers(exchange)) return@createContext exchange.close()
                val body = "ip=127.0.0.1\n".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // A cached pool serves requests in parallel rather than one at a time on the server's
            // dispatcher thread.
            executor = Executors.newCachedThreadPool()
            start()
        }
        System.setProperty("hoststubs.tun.addresses", "1.1.1.1=127.0.0.2:443")
        System.setProperty("hoststubs.tun.names", ".1-1-1-1.sslip.io=1.1.1.1")
    }

    // A request without nonce= in its query is always answered. One with it is answered only while
    // carriesTraffic returns true.
    private fun answers(exchange: HttpExchange) = "nonce=" !in exchange.requestURI.query.orEmpty() || carriesTraffic()

    override fun close() {
        https.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(hostTls)
    }

    companion object {
        /**
         * Built lazily in the companion, so the certificate and context are made once and shared
         * by every instance and by the default socket factory set in init.
         */
        private val tls: SSLContext by lazy { LocalTls("www.cloudflare.com", "speed.cloudflare.com").context(trusting = true) }
    }
}
