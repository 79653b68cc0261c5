package digital.svoboda.android.updates

import android.net.Network
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyStore
import javax.net.SocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
    private val dir = File(System.getProperty("java.io.tmpdir"), "acct-updates-${System.nanoTime()}").apply { mkdirs() }
    private var server: HttpsServer? = null
    private val trustKeys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    private val savedTrust = trustKeys.associateWith { System.getProperty(it) }

    @After
    fun stop() {
        server?.stop(0)
        savedTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        dir.deleteRecursively()
    }

    @Test
    fun catalogCheckReportsNewerEqualAndUnknown() {
        val store = File(dir, "releases.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "releases", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=releases.example", "-ext", "SAN=dns:releases.example", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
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
        val network = object : Network(4242) {
            override fun getAllByName(host: String): Array<InetAddress> =
                if (host == "releases.example") arrayOf(InetAddress.getLoopbackAddress()) else emptyArray()

            override fun getSocketFactory(): SocketFactory = object : SocketFactory() {
                override fun createSocket(): Socket = object : Socket() {
                    override fun connect(endpoint: SocketAddress, timeout: Int) =
                        super.connect(InetSocketAddress((endpoint as InetSocketAddress).address, port), timeout)
                }
                override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
                override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
            }
        }
        fun catalogFor(build: Any, path: String = "files/svoboda-android.apk") =
            """{"schema":"svoboda.direct-download-catalog.v1","channels":{"android-direct":{"product":"svoboda-android",
               "build":${if (build is String) "\"$build\"" else build},"artifacts":[{"role":"apk","path":"$path"}]}}}"""

        catalog = catalogFor("2026120101")
        assertEquals(true, runBlocking { DirectAppUpdates.isAvailable(2026112903, network) })
        assertEquals(listOf("/files/svoboda-direct-release-catalog.json"), paths)
        assertEquals(false, runBlocking { DirectAppUpdates.isAvailable(2026120101, network) })
        // Unknown: a numeric build, another APK path, a non-200 answer, an oversized catalog.
        catalog = catalogFor(2026120101)
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("2026120101", "files/other.apk")
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("07")
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("2026120101") + " ".repeat(64 * 1024)
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
        catalog = catalogFor("2026120101")
        status = 404
        assertEquals(null, runBlocking { DirectAppUpdates.isAvailable(1, network) })
    }
}
