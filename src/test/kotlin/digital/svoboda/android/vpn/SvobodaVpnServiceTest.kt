package digital.svoboda.android.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.R
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.importedNodeId
import digital.svoboda.host.AndroidKeyStoreProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The service as the app starts it, over routes served on this machine. The names the tunnel
 * checks use reach a local HTTPS server through the hosts file, and the fixed addresses through
 * the tun stand-in's settings.
 */
@RunWith(RobolectricTestRunner::class)
class SvobodaVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val routes = mutableListOf<ServerSocket>()

    private lateinit var https: HttpsServer
    private var service: ServiceController<SvobodaVpnService>? = null
    private var startId = 0
    private val hostTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    companion object {
        private val tls: SSLContext by lazy {
            val keystore = Files.createTempDirectory("svc-tls").resolve("host.p12").toFile()
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "host",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=www.cloudflare.com",
                "-ext", "SAN=dns:www.cloudflare.com,dns:speed.cloudflare.com", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            keytool.inputStream.readBytes()
            check(keytool.waitFor() == 0)
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null,
                )
            }
            tls
        }
    }

    /** Serves the payload and trace paths on 443 with a certificate for the names it stands in for. */
    private fun serveHttps() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/__down") { exchange ->
                val bytes = Regex("bytes=(\\d+)").find(exchange.requestURI.query.orEmpty())!!.groupValues[1].toInt()
                exchange.sendResponseHeaders(200, bytes.toLong())
                exchange.responseBody.use { it.write(ByteArray(bytes)) }
            }
            createContext("/cdn-cgi/trace") { exchange ->
                val body = "ip=127.0.0.1\n".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    @Before
    fun setUp() {
        serveHttps()
        System.setProperty("hoststubs.tun.addresses", "1.1.1.1=127.0.0.1:443")
        System.setProperty("hoststubs.tun.names", ".1-1-1-1.sslip.io=1.1.1.1")
        AndroidKeyStoreProvider.install()
        SubscriptionStore.clear(app)
        // The device's own network: validated Internet under the VPN.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    @After
    fun tearDown() {
        SvobodaVpnService.stop(app)
        runStartedServices()
        service?.destroy()
        routes.forEach { it.close() }
        https.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(hostTls)
    }

    /** A route server that takes connections; closed, its port refuses them. */
    private fun route(title: String, code: String, alive: Boolean = true): ImportedVlessNode {
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        routes += server
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
        if (!alive) server.close()
        return ImportedVlessNode(
            id = importedNodeId(ImportedNodeTransport.VLESS, title, "127.0.0.1", server.localPort),
            title = title, nodeCode = code, server = "127.0.0.1", port = server.localPort,
            uuid = "6f1c1c52-3c67-4b0e-9d4a-0f1b8c2f4a11", flow = "xtls-rprx-vision", serverName = "www.example.com",
            publicKey = "host-public-key", shortId = "01", fingerprint = "chrome",
        )
    }

    private fun import(vararg nodes: ImportedVlessNode) {
        val ticket = SubscriptionStore.beginProfileWrite()!!
        try {
            assertTrue(
                SubscriptionStore.acceptProfileWrite(
                    app, ticket, "https://subscriptions.example/sub/f/abc.txt",
                    ImportedAccessProfile.SvobodaRoutes(nodes.toList(), serviceClass = "paid"),
                ) { true },
            )
        } finally {
            SubscriptionStore.finishProfileWrite(ticket)
        }
    }

    /**
     * Robolectric starts no service by itself: each start the app asked for runs onStartCommand of
     * the running service, as Android does; a service that stopped itself is destroyed first.
     */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            val running = service ?: Robolectric.buildService(SvobodaVpnService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun awaitState(state: VpnState, timeoutMillis: Long = 20_000): VpnStatus {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val status = VpnStatusStore.read(app)
            if (status.state == state) return status
            Thread.sleep(50)
        }
        throw AssertionError("expected $state, was ${VpnStatusStore.read(app)}")
    }

    private fun connect(vararg nodes: ImportedVlessNode) {
        import(*nodes)
        SvobodaVpnService.startDirect(app, null)
        runStartedServices()
        awaitState(VpnState.Connected)
    }

    @Test
    fun connectFallsBackToARouteThatCarriesTrafficAndRecordsIt() {
        val dead = route("Tallinn", "EE", alive = false)
        val live = route("Helsinki", "FI")
        connect(dead, live)
        assertEquals(live.id, SubscriptionStore.connectedNodeId(app))
        assertTrue(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun profileWhoseRoutesAllFailEndsWithTheLocalFailureReport() {
        import(route("Tallinn", "EE", alive = false), route("Helsinki", "FI", alive = false))
        SvobodaVpnService.startDirect(app, null)
        runStartedServices()
        awaitState(VpnState.Failed)
        val report = checkNotNull(VpnStatusStore.localStartupFailure.value).english
        assertTrue(report, report.startsWith("SVOBODA Android · Connection failed\nStage: "))
        assertFalse(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun stopDisconnectsAndReleasesTheTunnel() {
        connect(route("Helsinki", "FI"))
        SvobodaVpnService.stop(app)
        runStartedServices()
        assertEquals(VpnState.Disconnected, VpnStatusStore.read(app).state)
        assertFalse(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun selectingAnotherRouteWhileConnectedRestartsThroughIt() {
        val routes = listOf(route("Helsinki", "FI"), route("Tallinn", "EE"))
        connect(*routes.toTypedArray())
        val (first, second) = routes.sortedBy { it.id != SubscriptionStore.connectedNodeId(app) }
        val connected = SvobodaVpnService.connectionIntentSnapshot()
        assertEquals(SubscriptionStore.SelectionWrite.SAVED, SubscriptionStore.selectNode(app, second.id))
        val restarted = runBlocking {
            val restart = async { SvobodaVpnService.restartDirect(app, second.title, connected) }
            yield()
            runStartedServices()
            restart.await()
        }
        assertTrue(restarted)
        assertEquals(second.id, SubscriptionStore.connectedNodeId(app))
        // An intent that a newer one replaced restarts nothing.
        assertFalse(runBlocking { SvobodaVpnService.restartDirect(app, first.title, connected) })
    }

    @Test
    fun lostTunnelShowsInterruptedAndPostsTheNotification() {
        val node = route("Helsinki", "FI")
        connect(node)
        routes.forEach { it.close() }
        val status = awaitState(VpnState.Interrupted)
        assertEquals(PROTECTION_LOST_MESSAGE, status.message)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(
            notifications.any {
                it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.vpn_interruption_title) &&
                    it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.vpn_interruption_direct)
            },
        )
    }
}
