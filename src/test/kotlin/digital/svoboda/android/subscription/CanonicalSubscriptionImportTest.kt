package digital.svoboda.android.subscription

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.host.AndroidKeyStoreProvider
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * The canonical link names https://subscriptions.example; the test JVM's hosts file
 * (src/test/resources/hosts, -Djdk.net.hosts.file) maps that name to 127.0.0.1, where a local
 * HTTPS server listens on 443 with a self-signed certificate made trusted through
 * javax.net.ssl.trustStore for this test only.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CanonicalSubscriptionImportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir = File(System.getProperty("java.io.tmpdir"), "sub-canonical-${System.nanoTime()}").apply { mkdirs() }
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
    fun canonicalLinkImportsVerifiedRoutesIntoTheStore() {
        val signer = SignedManifestFixture().apply { trustRoot(context) }
        AndroidKeyStoreProvider.install()
        SubscriptionStore.clear(context)
        val store = File(dir, "subscriptions.p12")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "s",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=subscriptions.example",
            "-ext", "SAN=dns:subscriptions.example", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        val token = "AbCdEfGhIjKlMnOp1234"
        val documents = mapOf(
            "/sub/m/$token.v2.json" to signer.envelope(SignedManifestFixture.v2Payload()),
            "/sub/m/$token.json" to signer.envelope(SignedManifestFixture.v1Payload()),
        )
        val paths = mutableListOf<String>()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                paths += exchange.requestURI.path
                val body = documents[exchange.requestURI.path]?.toByteArray()
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }

        assertEquals(true, ProcessCanonicalSubscriptionImport.submit(context, "https://subscriptions.example/sub/f/$token.txt"))
        val deadline = System.currentTimeMillis() + 20_000
        while (ProcessCanonicalSubscriptionImport.state.value == ProcessCanonicalSubscriptionImport.State.Importing &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(ProcessCanonicalSubscriptionImport.State.Imported(1), ProcessCanonicalSubscriptionImport.state.value)
        assertEquals(listOf("/sub/m/$token.v2.json", "/sub/m/$token.json"), paths)
        assertEquals("RO", SubscriptionStore.loadNodes(context).single().routeCode)
        assertEquals(7, SubscriptionStore.manifestRevision(context))
    }
}
