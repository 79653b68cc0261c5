/*
 * Imports a subscription from its canonical feed link over real HTTPS, then checks which manifest
 * documents were fetched and what reached SubscriptionStore. SignedManifestFixture signs a v2 and
 * a v1 manifest for the token, and the local server returns them by path, answers 404 to anything
 * else and records every path it is asked for. ProcessCanonicalSubscriptionImport works in the
 * background, so the test pumps the main looper until the state leaves Importing or 20 s pass.
 * stop closes the server and the trust change after each test.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import digital.svoboda.android.LocalTls
import digital.svoboda.host.AndroidKeyStoreProvider
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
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
    /**
     * Nullable, so stop also works when the test fails before these are set.
     */
    private var server: HttpsServer? = null
    private var trust: Closeable? = null

    @After
    fun stop() {
        server?.stop(0)
        trust?.close()
    }

    @Test
    fun canonicalLinkImportsVerifiedRoutesIntoTheStore() {
        // The trust root is set before the import, since the verifier exists only once it is in
        // place.
        val signer = SignedManifestFixture().apply { trustRoot(context) }
        AndroidKeyStoreProvider.install()
        // Starts from an empty store, so the single node and the revision asserted below can only
        // come from this import.
        SubscriptionStore.clear(context)
        val local = LocalTls("subscriptions.example")
        trust = local.trustByDefault()
        val tls = local.context()
        val token = "AbCdEfGhIjKlMnOp1234"
        // Keyed by path: the feed link /sub/f/<token>.txt leads to /sub/m/<token>.v2.json and
        // /sub/m/<token>.json.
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
                // -1 means no body, so a 404 is sent with an empty response.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }

        // true means the import was accepted and started.
        assertEquals(true, ProcessCanonicalSubscriptionImport.submit(context, "https://subscriptions.example/sub/f/$token.txt"))
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass idles the main looper so results posted there land, then sleeps 20 ms so the
        // network thread can make progress.
        while (ProcessCanonicalSubscriptionImport.state.value == ProcessCanonicalSubscriptionImport.State.Importing &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Imported(1): exactly one node was saved.
        assertEquals(ProcessCanonicalSubscriptionImport.State.Imported(1), ProcessCanonicalSubscriptionImport.state.value)
        // The v2 document is requested first, then the v1 one, each once; the feed .txt itself is
        // never requested from the server.
        assertEquals(listOf("/sub/m/$token.v2.json", "/sub/m/$token.json"), paths)
        // The manifest node id RO becomes the route code, and 7 is the fixture's default revision.
        assertEquals("RO", SubscriptionStore.loadNodes(context).single().routeCode)
        assertEquals(7, SubscriptionStore.manifestRevision(context))
    }
}
