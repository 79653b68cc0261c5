package digital.svoboda.android.diagnostics

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.subscription.ManifestFormat
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A startup failure report goes from the failure pilot through the direct transport to a local
 * HTTPS server. The transport's connection seam opens the admitted endpoint URL itself; only the
 * socket is routed to the local server and its test certificate trusted.
 */
class DirectReportDeliveryTest {
    @Test
    fun startupFailureReportIsEncodedAndDelivered() {
        val source = "https://subscriptions.example/sub/f/${"A".repeat(20)}.txt"
        val node = ImportedVlessNode(
            id = "de-1", title = "Berlin · Reality", nodeCode = "DE", server = "de.primary.example", port = 443,
            uuid = "u", flow = null, serverName = "de.primary.example", publicKey = "k", shortId = "01", fingerprint = "chrome",
        )
        val profile = checkNotNull(
            AccessReportProfile.from(source, ManifestFormat.V1, ManifestContentFloor(7, "a".repeat(64)), listOf(node)),
        )
        val tls = LocalTls("diagnostics.example").context(trusting = true)
        val received = ArrayBlockingQueue<Pair<Map<String, List<String>>, String>>(1)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext(AccessReportProfile.PATH) { exchange ->
                received.add(exchange.requestHeaders.toMap() to exchange.requestBody.readBytes().decodeToString())
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        val now = 1_800_000_000L
        val transport = DirectDiagnosticHttpsTransport<String>(
            PilotDistribution.AndroidDirect,
            AdmittedDiagnosticEndpoint.accessReport(),
            path = { _, _ -> DirectPathEvidence(ObservedNetwork.Wifi, Evidence.Confirmed, Evidence.Confirmed) },
            open = { _, endpoint ->
                (endpoint.uri.toURL().openConnection() as HttpsURLConnection).apply {
                    sslSocketFactory = LocalRoute(tls.socketFactory, server.address.port)
                }
            },
            nowEpochSeconds = { now },
            enablePilot = true,
            accessProfile = profile,
        )
        val pilot = FailureDiagnosticsPilot(
            PilotDistribution.AndroidDirect,
            elapsedMillis = { 1_000L },
            pathObserver = { DirectPathEvidence(ObservedNetwork.Wifi, Evidence.Confirmed, Evidence.Confirmed) },
            sink = { report, _, stillAllowed -> transport.post("wifi", report, profile.catalog, stillAllowed) },
            enablePilot = true,
            initialConsent = DiagnosticsConsent.AllowFutureReports,
        )
        try {
            val code = profile.routeCodesByLocalDigest.values.single()
            val route = checkNotNull(CapturedDiagnosticRoute.capture(profile.catalog, 7, code, WireTransport.RealityTcp))
            val attempt = checkNotNull(pilot.beginAttempt(route, now - 60, WireNetwork.Wifi, 42, 15))
            val action = pilot.completeAttempt(attempt, WireResult.Failure, WireStage.Handshake, WireBytesBucket.None)

            assertEquals(FailureReportAction.Delivered, action)
            val (headers, body) = checkNotNull(received.poll(5, TimeUnit.SECONDS))
            assertEquals(listOf("Bearer ${AccessReportProfile.accessDigest(source)}"), headers["Authorization"])
            assertEquals(listOf("7.${"a".repeat(64)}"), headers["X-svoboda-profile"])
            listOf(
                """{"v":1,""", """"epoch_hour":${(now - 60) / 3_600}""", """"route_id":"de-reality"""",
                """"manifest_revision":7""", """"transport":"reality_tcp"""", """"result":"failure"""",
                """"stage":"handshake"""", """"network":"wifi"""", """"app_build":42""", """"os_major":15""",
                """"platform":"android"}""",
            ).forEach { assertTrue(body, it in body) }
        } finally {
            transport.close()
            server.stop(0)
        }
    }

    /** Routes the connection's socket to the local server and trusts its test certificate. */
    private class LocalRoute(private val tls: SSLSocketFactory, private val serverPort: Int) : SSLSocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress?, timeout: Int) =
                super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort), timeout)
        }
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            tls.createSocket(s, host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket = unsupported()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = unsupported()
        override fun createSocket(host: InetAddress, port: Int): Socket = unsupported()
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = unsupported()
        override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }
}
