/*
 * Runs the failure-report path end to end. A signed profile is saved, a local HTTPS server answers
 * at AccessReportProfile.PATH, and the main screen is driven from choosing per-failure consent,
 * through a failed direct start, to the report being sent. The server's handler puts each
 * request's headers and body into a one-slot queue, and the test reads that queue after the screen
 * confirms, so the asserted headers and JSON fields are what actually crossed the loopback socket.
 * The finally block closes services, screens, the pilot, the server and the trust change, in that
 * order, whatever fails.
 */
package digital.svoboda.android.diagnostics

import android.app.Application
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import digital.svoboda.android.MainScreen
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.subscription.ManifestFormat
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.vpn.DeviceNetwork
import digital.svoboda.android.vpn.StartedServices
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.host.AndroidKeyStoreProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A failure report goes through the pilot MainActivity installs for a signed subscription: a
 * connection fails, the user sends the report, and it reaches a local HTTPS server for
 * diagnostics.example (the hosts file maps it to 127.0.0.1) over the device's network, whose
 * callbacks the host delivers.
 */
@RunWith(RobolectricTestRunner::class)
class DirectReportDeliveryTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun failureReportIsSentFromTheCardOverTheDeviceNetwork() {
        // The token is 20 A's; this same source is later turned into the Authorization header's
        // digest.
        val source = "https://subscriptions.example/sub/f/${"A".repeat(20)}.txt"
        // The route's name resolves nowhere, so the connection fails.
        val node = ImportedVlessNode(
            id = "de-1", title = "Berlin · Reality", nodeCode = "DE", server = "de.primary.example", port = 443,
            uuid = "u", flow = null, serverName = "de.primary.example", publicKey = "k", shortId = "01", fingerprint = "chrome",
        )
        // The key store provider is installed before the store writes the profile.
        AndroidKeyStoreProvider.install()
        val ticket = checkNotNull(SubscriptionStore.beginProfileWrite())
        try {
            val routes = ImportedAccessProfile.SvobodaRoutes(
                listOf(node), manifestRevision = 7, manifestFormat = ManifestFormat.V1,
                manifestContentFloor = ManifestContentFloor(7, "a".repeat(64)),
            )
            // check fails the test if the store declines the write; the ticket is finished either
            // way.
            check(SubscriptionStore.acceptProfileWrite(app, ticket, source, routes) { true })
        } finally {
            SubscriptionStore.finishProfileWrite(ticket)
        }
        val local = LocalTls("diagnostics.example")
        // The returned handle undoes the trust change and is closed in the finally block.
        val trust = local.trustByDefault()
        // Capacity one: a second report would make add throw inside the handler.
        val received = ArrayBlockingQueue<Pair<Map<String, List<String>>, String>>(1)
        // Bound to loopback on 443, the default https port, so the hosts-file name
        // diagnostics.example reaches this server without a port.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(local.context())
            createContext(AccessReportProfile.PATH) { exchange ->
                received.add(exchange.requestHeaders.toMap() to exchange.requestBody.readBytes().decodeToString())
                // A length of -1 sends 204 with no body.
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        val device = DeviceNetwork(app)
        val services = StartedServices(app)
        try {
            val screen = MainScreen()
            device.deliver()
            // Choosing per-failure consent is what makes the failure card ask before anything is
            // sent.
            screen.click("Ask after a failure")
            // Queues a direct start with a null argument, which services.run then carries out.
            SvobodaVpnService.startDirect(app, null)
            services.run()
            // Up to 20 s for the unresolvable route name to end in failure and for the card to
            // ask.
            screen.waitUntil(20_000) { screen.shows("Send a report for this failure?") }
            screen.click("Send this report")
            screen.waitUntil { screen.shows("Report sent.") }

            // At most 5 s more for the server side; null means no request arrived, and
            // checkNotNull then fails.
            val (headers, body) = checkNotNull(received.poll(5, TimeUnit.SECONDS))
            // The bearer value is the access digest of the saved link. The profile header joins
            // revision and floor with a dot: 7, then the 64 a's.
            assertEquals(listOf("Bearer ${AccessReportProfile.accessDigest(source)}"), headers["Authorization"])
            assertEquals(listOf("7.${"a".repeat(64)}"), headers["X-svoboda-profile"])
            // Fields are checked as substrings of the JSON text, so key order and extra fields do
            // not matter; the network is wifi because DeviceNetwork reports Wi-Fi, and route_id is
            // de-reality rather than the node id de-1.
            listOf(
                """"manifest_revision":7""", """"network":"wifi"""", """"app_build":2026112903""",
                """"platform":"android"""", """"outcome":"failure"""", """"route_id":"de-reality"""",
            ).forEach { assertTrue(body, it in body) }
        } finally {
            services.close()
            MainScreen.closeAll()
            ProcessAndroidDiagnosticsPilot.close()
            server.stop(0)
            trust.close()
        }
    }
}
