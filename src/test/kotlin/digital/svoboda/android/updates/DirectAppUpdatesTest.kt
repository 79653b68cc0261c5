/*
 * Checks that the direct-download update check reads a release catalog over HTTPS through a
 * supplied network and answers true, false or null. One local HTTPS server answers every path with
 * the current catalog and status. The test changes both variables between calls, and the server
 * records each path asked. The fake Network resolves only releases.example, to loopback, and its
 * socket factory sends every connect to the server's port, so the port in the check's URL does not
 * matter. Calls run one after another on the same server, so each assertion sees the catalog set
 * just before it.
 */
package digital.svoboda.android.updates

import android.net.Network
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * Checks the catalog over HTTPS from a local server. The network handed to the check (as the app
 * hands its VPN network) resolves releases.example to 127.0.0.1 and connects to the server's port;
 * the server's self-signed certificate for releases.example is made trusted through the JVM's
 * javax.net.ssl.trustStore setting.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DirectAppUpdatesTest {
    /**
     * Held in fields so the After method can stop the server and undo the trust setting even when
     * an assertion fails.
     */
    private var server: HttpsServer? = null
    private var trust: Closeable? = null

    @After
    fun stop() {
        server?.stop(0)
        trust?.close()
    }

    @Test
    fun catalogCheckReportsNewerEqualAndUnknown() {
        val local = LocalTls("releases.example")
        // trustByDefault returns a Closeable that stop closes, ending the JVM-wide trust of the
        // certificate.
        trust = local.trustByDefault()
        val tls = local.context()
        var catalog = ""
        var status = 200
        val paths = mutableListOf<String>()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                paths += exchange.requestURI.path
                val body = catalog.toByteArray()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val port = server!!.address.port
        // Only the unconnected createSocket is implemented. The other factory methods throw, so
        // the test fails if the check ever uses them.
        val network = object : Network(4242) {
            override fun getAllByName(host: String): Array<InetAddress> =
                if (host == "releases.example") arrayOf(InetAddress.getLoopbackAddress()) else emptyArray()

            override fun getSocketFactory(): SocketFactory = object : SocketFactory() {
                override fun createSocket(): Socket = object : Socket() {
                    // Keeps the resolved loopback address but swaps in the server's port, whatever
                    // port the URL named.
                    override fun connect(endpoint: SocketAddress, timeout: Int) =
                        super.connect(InetSocketAddress((endpoint as InetSocketAddress).address, port), timeout)
                }
                override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
            }
        }
        // A String build is written quoted and any other value bare, so catalogFor(2026120101)
        // yields a JSON number. path sets the APK artifact's path.
        fun catalogFor(build: Any, path: String = "files/svoboda-android.apk") =
            """{"schema":"svoboda.direct-download-catalog.v1","channels":{"android-direct":{"product":"svoboda-android",
               "build":${if (build is String) "\"$build\"" else build},"artifacts":[{"role":"apk","path":"$path"}]}}}"""

        catalog = catalogFor("2026120101")
        // The installed build is below the catalog's build, so an update is reported. The only
        // request was for the catalog file under /files/.
        assertEquals(true, runBlocking { DirectAppUpdates.isAvailable(2026112903, network) })
        assertEquals(listOf("/files/svoboda-direct-release-catalog.json"), paths)
        // Equal builds give false, not null.
        assertEquals(false, runBlocking { DirectAppUpdates.isAvailable(2026120101, network) })
        // Unknown: a numeric build, another APK path, a non-200 answer, an oversized catalog.
        catalog = catalogFor(2026120101)
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("2026120101", "files/other.apk")
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("07")
        // A quoted build with a leading zero must also count as unknown.
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        // A catalog padded with 64 KiB of trailing spaces must be reported unknown even though its
        // JSON is valid.
        catalog = catalogFor("2026120101") + " ".repeat(64 * 1024)
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("2026120101")
        // The catalog is valid again, so null here comes from the 404 alone.
        status = 404
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
    }
}
