/*
 * Checks the subscription store against a Robolectric app context. Before each test, a two-route
 * Hysteria2 profile is written through the ticketed write sequence; the tests then read it back
 * and change the selected route. A write takes a ticket from beginProfileWrite, passes it to
 * acceptProfileWrite with the source URL and profile, and always returns it through
 * finishProfileWrite in finally. AndroidKeyStoreProvider.install runs first so the store can use
 * the keystore, and clear drops state left by an earlier test.
 */
package digital.svoboda.android.subscription

import android.content.Context
import org.robolectric.RuntimeEnvironment
import digital.svoboda.host.AndroidKeyStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a Hysteria2 node whose password embeds its code, which gives the plain-text check a
     * known secret to search for.
     */
    private fun node(title: String, server: String, code: String) = ImportedVlessNode(
        id = importedNodeId(ImportedNodeTransport.HYSTERIA2, title, server, 443),
        transport = ImportedNodeTransport.HYSTERIA2,
        title = title,
        nodeCode = code,
        server = server,
        port = 443,
        uuid = null,
        flow = null,
        serverName = server,
        publicKey = null,
        shortId = "",
        fingerprint = "chrome",
        password = "bearer-secret-$code",
    )

    private val nodes = listOf(node("RO one", "ro1.example", "RO"), node("IN one", "in1.example", "IN"))

    @Before
    fun saveProfile() {
        AndroidKeyStoreProvider.install()
        SubscriptionStore.clear(context)
        // The non-null assertion fails setup if no ticket is granted. The trailing lambda
        // returning true is the last argument of acceptProfileWrite.
        val ticket = SubscriptionStore.beginProfileWrite()!!
        try {
            assertTrue(
                SubscriptionStore.acceptProfileWrite(
                    context, ticket, "https://subscriptions.example/sub/f/abc.txt",
                    ImportedAccessProfile.SvobodaRoutes(nodes, serviceClass = "paid"),
                ) { true },
            )
        } finally {
            SubscriptionStore.finishProfileWrite(ticket)
        }
    }

    @Test
    fun savedStateIsEncryptedAndReadsBack() {
        assertNull(SubscriptionStore.storageWarning())
        assertEquals(nodes, SubscriptionStore.loadNodes(context))
        assertEquals("https://subscriptions.example/sub/f/abc.txt", SubscriptionStore.sourceUrl(context))
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        // Joins the text of every shared-preferences file, so the checks cover whichever file the
        // store wrote.
        val stored = prefsDir.listFiles().orEmpty().joinToString("\n") { it.readText() }
        assertTrue(stored.contains("encrypted-state-v1"))
        // Both passwords start with bearer-secret, so this fails if either node's secret is stored
        // readable.
        assertFalse("bearer material must not be stored in plain text", stored.contains("bearer-secret"))
    }

    @Test
    fun routeSelectionIsKeptInTheStore() {
        val second = nodes[1].id
        // Selecting an existing id reports SAVED and also puts that node first among the
        // connection candidates.
        assertEquals(SubscriptionStore.SelectionWrite.SAVED, SubscriptionStore.selectNode(context, second))
        assertEquals(second, SubscriptionStore.selectedNodeId(context))
        assertEquals(nodes[1], SubscriptionStore.loadSelectedNode(context))
        assertEquals(second, SubscriptionStore.connectionCandidates(context).first().id)
        // An unknown id reports MISSING_ROUTE and keeps the earlier selection, as the next
        // assertion shows.
        assertEquals(SubscriptionStore.SelectionWrite.MISSING_ROUTE, SubscriptionStore.selectNode(context, "nope"))
        assertEquals(second, SubscriptionStore.selectedNodeId(context))
    }
}
