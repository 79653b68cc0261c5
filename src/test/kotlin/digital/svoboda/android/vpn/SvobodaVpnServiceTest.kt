/*
 * Runs the VPN service end to end under Robolectric against route servers on local sockets. Each
 * test imports routes into the store and asks the service to start. It then pumps starts through
 * StartedServices and waits on the status store while idling the main looper in real time.
 * LocalTunnelChecks answers the tunnel checks, and its carriesTraffic lambda consults noTraffic,
 * so a test can make a listening route carry nothing. Setup clears the store so each test starts
 * without a profile. Teardown stops the service before closing route sockets and the check server.
 */
package digital.svoboda.android.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import digital.svoboda.android.R
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SignedManifestFixture
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.subscription.importedNodeId
import digital.svoboda.host.AndroidKeyStoreProvider
import io.nekohasekai.libbox.BoxService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The service as the app starts it, over routes served on this machine. The names the tunnel
 * checks use reach a local HTTPS server through the hosts file, and the fixed addresses through
 * the tun stand-in's settings.
 */
@RunWith(RobolectricTestRunner::class)
class SvobodaVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val routes = mutableListOf<ServerSocket>()

    private lateinit var checks: LocalTunnelChecks
    private val services = StartedServices(app)
    /** Ports of route servers whose tunnel carries no traffic. */
    private val noTraffic = ConcurrentHashMap.newKeySet<Int>()

    @Before
    fun setUp() {
        // Evaluated on each request. A nonce check is answered only when the running service's
        // final server port is not in noTraffic. With no running service the port is null, which
        // is not in the set, so the check is answered.
        checks = LocalTunnelChecks { BoxService.running()?.finalServer()?.port !in noTraffic }
        AndroidKeyStoreProvider.install()
        // Drops any profile or selection a previous test left in the store.
        SubscriptionStore.clear(app)
        // The device's own network: validated Internet under the VPN.
        DeviceNetwork(app)
    }

    @After
    fun tearDown() {
        // Stops the service first, so it is not left using the sockets and TLS setting that the
        // next lines take away.
        services.close()
        routes.forEach { it.close() }
        checks.close()
    }

    /** A route server that takes connections; closed, its port refuses them. */
    private fun route(title: String, code: String, alive: Boolean = true): ImportedVlessNode {
        // Loopback socket on an OS-chosen port, recorded for teardown.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        routes += server
        // Accepts and at once closes every connection until the socket closes; accept errors are
        // swallowed.
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
        // A dead route is closed after binding, so its port refuses connections while still giving
        // the node a distinct id.
        if (!alive) server.close()
        return ImportedVlessNode(
            id = importedNodeId(ImportedNodeTransport.VLESS, title, "127.0.0.1", server.localPort),
            title = title, nodeCode = code, server = "127.0.0.1", port = server.localPort,
            uuid = "6f1c1c52-3c67-4b0e-9d4a-0f1b8c2f4a11", flow = "xtls-rprx-vision", serverName = "www.example.com",
            publicKey = "host-public-key", shortId = "01", fingerprint = "chrome",
        )
    }

    private fun import(vararg nodes: ImportedVlessNode) {
        // The same ticketed write as the store test: take a ticket, accept with the source URL,
        // and finish in finally.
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

    /** Waits in real time; the service's clock (SystemClock, the main looper's) keeps pace. */
    private fun await(timeoutMillis: Long = 20_000, done: () -> Boolean): Boolean {
        // Each round sleeps 50 ms of real time, then advances the main looper by the same 50 ms.
        // Posts delayed on the service's clock therefore run at about real pace.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return false
    }

    private fun awaitState(state: VpnState, timeoutMillis: Long = 20_000): VpnStatus {
        await(timeoutMillis) { VpnStatusStore.read(app).state == state }
        // Reads the status again after waiting and puts it in the assertion message, so a timeout
        // shows the actual state.
        return VpnStatusStore.read(app).also { assertEquals("$it", state, it.state) }
    }

    private fun connect(vararg nodes: ImportedVlessNode) {
        import(*nodes)
        SvobodaVpnService.startDirect(app, null)
        // startDirect only records the start with Robolectric; run delivers it to the service.
        services.run()
        awaitState(VpnState.Connected)
    }

    @Test
    fun connectFallsBackToARouteThatCarriesTrafficAndRecordsIt() {
        val dead = route("Tallinn", "EE", alive = false)
        val live = route("Helsinki", "FI")
        // dead refuses connections, so the service must move on to live and record it as the
        // connected node.
        connect(dead, live)
        assertEquals(live.id, SubscriptionStore.connectedNodeId(app))
        assertTrue(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun profileWhoseRoutesAllFailEndsWithTheLocalFailureReport() {
        import(route("Tallinn", "EE", alive = false), route("Helsinki", "FI", alive = false))
        SvobodaVpnService.startDirect(app, null)
        services.run()
        awaitState(VpnState.Failed)
        // checkNotNull fails if no local startup failure was published.
        val report = checkNotNull(VpnStatusStore.localStartupFailure.value).english
        assertTrue(report, report.startsWith("SVOBODA Android · Connection failed\nStage: "))
        assertFalse(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun stopDisconnectsAndReleasesTheTunnel() {
        connect(route("Helsinki", "FI"))
        SvobodaVpnService.stop(app)
        services.run()
        assertEquals(VpnState.Disconnected, VpnStatusStore.read(app).state)
        assertFalse(SvobodaVpnService.isSystemVpnActive(app))
    }

    @Test
    fun selectingAnotherRouteWhileConnectedRestartsThroughIt() {
        val routes = listOf(route("Helsinki", "FI"), route("Tallinn", "EE"))
        connect(*routes.toTypedArray())
        // false sorts before true, so first is the route in use and second is the other one.
        val (first, second) = routes.sortedBy { it.id != SubscriptionStore.connectedNodeId(app) }
        // The current intent is captured and later passed to restartDirect, so a call made on its
        // behalf can be told whether a newer intent replaced it.
        val connected = SvobodaVpnService.connectionIntentSnapshot()
        assertEquals(SubscriptionStore.SelectionWrite.SAVED, SubscriptionStore.selectNode(app, second.id))
        val restarted = runBlocking {
            // The restart is launched before services.run, so the start it queues is delivered
            // while restartDirect waits. yield lets it run up to that point.
            val restart = async { SvobodaVpnService.restartDirect(app, second.title, connected) }
            yield()
            services.run()
            restart.await()
        }
        assertTrue(restarted)
        assertEquals(second.id, SubscriptionStore.connectedNodeId(app))
        // An intent that a newer one replaced restarts nothing.
        assertFalse(runBlocking { SvobodaVpnService.restartDirect(app, first.title, connected) })
    }

    @Test
    fun connectRefreshesTheSubscriptionWhenItsRoutesCarryNoTraffic() {
        // The signer's trust root is handed to the app before any manifest is fetched.
        val signer = SignedManifestFixture().apply { trustRoot(app) }
        val local = LocalTls("subscriptions.example")
        val trust = local.trustByDefault()
        // Five routes that take the payload probe but whose tunnels carry no traffic.
        val silent = listOf("FI", "DE", "NL", "SE", "PL").associateWith { "127.0.0.1:${route(it, it).port}" }
        // Their ports go into noTraffic, so tunnel checks through them get no answer while the
        // payload probe still does.
        noTraffic += silent.values.map { it.substringAfter(':').toInt() }
        // Revision 7 lists the five silent routes. It is held in an AtomicReference because the
        // server thread reads it while the test swaps it.
        val manifest = AtomicReference(signer.envelope(SignedManifestFixture.v1Payload(7, silent)))
        val token = "AbCdEfGhIjKlMnOp1234"
        // Only the v1 manifest path for this token is served; other paths, including the v2
        // manifest, get the server's default 404.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(local.context())
            createContext("/sub/m/$token.json") { exchange ->
                val body = manifest.get().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            assertTrue(ProcessCanonicalSubscriptionImport.submit(app, "https://subscriptions.example/sub/f/$token.txt"))
            // Imported(5) means all five routes of revision 7 were saved.
            assertTrue(await { ProcessCanonicalSubscriptionImport.state.value == ProcessCanonicalSubscriptionImport.State.Imported(5) })
            // The server now lists a live route.
            manifest.set(signer.envelope(SignedManifestFixture.v1Payload(8, mapOf("LT" to "127.0.0.1:${route("LT", "LT").port}"))))
            SvobodaVpnService.startDirect(app, null)
            services.run()
            // The longer wait allows for the service going through the silent routes and a refresh
            // before it connects.
            awaitState(VpnState.Connected, 40_000)
            // Revision 8 in the store shows the refresh happened during connect, and the connected
            // node is the LT route it brought.
            assertEquals(8, SubscriptionStore.manifestRevision(app))
            assertEquals("LT", SubscriptionStore.loadNodes(app).single { it.id == SubscriptionStore.connectedNodeId(app) }.nodeCode)
        } finally {
            server.stop(0)
            trust.close()
        }
    }

    @Test
    fun lostTunnelShowsInterruptedAndPostsTheNotification() {
        val node = route("Helsinki", "FI")
        connect(node)
        // Closing every route socket after connecting cuts off the tunnel's server.
        routes.forEach { it.close() }
        val status = awaitState(VpnState.Interrupted)
        assertEquals(PROTECTION_LOST_MESSAGE, status.message)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is posted just after the status is written.
        assertTrue(
            await(5_000) {
                notifications.allNotifications.any {
                    it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.vpn_interruption_title) &&
                        it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.vpn_interruption_direct)
                }
            },
        )
    }
}
