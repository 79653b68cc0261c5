/*
 * Checks that subscription input turns into the same two routes whether it comes as pasted links,
 * a Base64 list of those links, or an HTTP URL. Each case goes through import, which loads
 * candidate bodies with their origins, parses them, and casts the result to the route profile.
 * assertRoutes then checks fields of the VLESS and Hysteria2 entries. The ss link in the shared
 * list must be dropped, because exactly two nodes have to come back.
 */
package digital.svoboda.android.subscription

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionImportTest {
    /**
     * Three share links joined by newlines. Percent escapes in the user part must come back
     * decoded, so %40 in the Hysteria2 link reads back as @ in the password.
     */
    private val links = listOf(
        "vless://11111111-2222-3333-4444-555555555555@ro1.example:443?security=reality&pbk=PUBKEY&sid=ab&fp=chrome#RO%20Reality",
        "hysteria2://pass%40word@in1.example:8443?sni=edge.example&obfs=salamander&obfs-password=x#IN%20Hysteria",
        "ss://not-supported@example.invalid:1#ignored",
    ).joinToString("\n")

    private fun import(input: String): List<ImportedVlessNode> {
        val bodies = SubscriptionImportParser.loadInputCandidatesWithOrigins(input)
        // The cast throws ClassCastException if the parser returns any other profile kind, so the
        // test fails instead of seeing an empty list.
        return (SubscriptionImportParser.parseAccessProfileCandidates(bodies) as ImportedAccessProfile.SvobodaRoutes).nodes
    }

    private fun assertRoutes(nodes: List<ImportedVlessNode>) {
        assertEquals(2, nodes.size)
        // Destructuring relies on the parser keeping input order: the VLESS link comes before the
        // Hysteria2 one.
        val (reality, hysteria) = nodes
        assertEquals(ImportedNodeTransport.VLESS, reality.transport)
        assertEquals("RO", reality.routeCode)
        assertEquals("ro1.example", reality.server)
        assertEquals("PUBKEY", reality.publicKey)
        assertEquals(ImportedNodeTransport.HYSTERIA2, hysteria.transport)
        assertEquals("IN", hysteria.routeCode)
        assertEquals("pass@word", hysteria.password)
        assertEquals("edge.example", hysteria.serverName)
        assertEquals("salamander", hysteria.obfsType)
    }

    @Test
    fun pastedLinksAndBase64ListsBecomeRoutes() {
        assertRoutes(import(links))
        // The same list, Base64-encoded as one block, must yield identical routes.
        assertRoutes(import(Base64.getEncoder().encodeToString(links.toByteArray())))
    }

    @Test
    fun httpSubscriptionUrlIsDownloadedFromItsServer() {
        // Port 0 lets the OS pick a free port, which is read back from server.address for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val asked = mutableListOf<String>()
        server.createContext("/") { exchange ->
            asked += exchange.requestURI.path
            val body = Base64.getEncoder().encode(links.toByteArray())
            // The signed companion manifests are missing, so the plain list is used.
            val status = if (exchange.requestURI.path == "/sub/f/token.txt") 200 else 404
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            assertRoutes(import("http://127.0.0.1:${server.address.port}/sub/f/token.txt"))
            // The expected order shows the loader asks for the v2 manifest, then the v1 manifest,
            // under /sub/m/ with the token from the URL's file name. Only after both 404s does it
            // fetch the /sub/f/ list itself.
            assertEquals(listOf("/sub/m/token.v2.json", "/sub/m/token.json", "/sub/f/token.txt"), asked)
        } finally {
            server.stop(0)
        }
    }
}
