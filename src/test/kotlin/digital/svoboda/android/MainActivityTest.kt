/*
 * Drives MainActivity end to end under Robolectric through MainScreen, with one scenario per test.
 * The scenarios are language, import and refresh, route choice, the canonical-link replacement
 * flow, diagnostics consent, the status and failure cards, the support and account buttons, update
 * checks and the screenshot fixture. Assertions check both what the screen shows and what
 * SubscriptionStore, shared preferences and started intents hold afterwards. Process-wide
 * singletons outlive a test, so clearProcessState resets them after each one. HTTP servers and
 * thread handlers are set up and put back inside the single test that uses them.
 */
package digital.svoboda.android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import digital.svoboda.android.diagnostics.DiagnosticsConsent
import digital.svoboda.android.diagnostics.LocalStartupFailure
import digital.svoboda.android.diagnostics.ProcessAndroidDiagnosticsPilot
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.subscription.ManifestFormat
import digital.svoboda.android.subscription.ProcessCanonicalSubscriptionImport
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatusStore
import digital.svoboda.host.AndroidKeyStoreProvider
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, each through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Two Reality links that differ only in host and fragment. The percent-encoded fragment
     * becomes the route title, as Tallinn · Reality in the later assertions.
     */
    private val tallinn =
        "vless://11111111-2222-3333-4444-555555555555@ee1.example.invalid:443" +
            "?security=reality&pbk=cHVibGljLWtleQ&sid=ab&sni=ee1.example.invalid#Tallinn%20%C2%B7%20Reality"
    private val bucharest =
        "vless://11111111-2222-3333-4444-555555555555@ro1.example.invalid:443" +
            "?security=reality&pbk=cHVibGljLWtleQ&sid=ab&sni=ro1.example.invalid#Bucharest%20%C2%B7%20Reality"

    @After
    fun clearProcessState() {
        // Destroying the test's activities and draining the main looper comes before the shared
        // stores are reset.
        MainScreen.closeAll()
        // The status store's failure report lives in memory for the whole test process, and so
        // do the pilot and the canonical import's state; a new process starts without them.
        VpnStatusStore.write(context, VpnState.Disconnected, "VPN is not connected.")
        ProcessAndroidDiagnosticsPilot.close()
        // mutableState is private, so reflection reaches it. get(null) reads a static field, and
        // the import state is set back to Idle.
        val state = ProcessCanonicalSubscriptionImport::class.java.getDeclaredField("mutableState")
        state.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        (state.get(null) as MutableStateFlow<ProcessCanonicalSubscriptionImport.State>).value =
            ProcessCanonicalSubscriptionImport.State.Idle
    }

    /**
     * Fills the labelled field and presses import. click idles only briefly, so callers still wait
     * for the result message.
     */
    private fun MainScreen.importField(text: String) {
        type("Subscription link or routes", text)
        click("Import Subscription")
    }

    @Test
    fun languageSwitchChangesTextsAndIsSaved() {
        val screen = MainScreen()
        assertTrue(screen.shows("Connection"))
        screen.click("RU")
        // The screen's texts go into the failure message to show what was displayed.
        assertTrue(screen.texts().toString(), screen.shows("Соединение"))
        assertFalse(screen.shows("Access and support"))
        assertEquals("ru", context.getSharedPreferences("svoboda-ui", Context.MODE_PRIVATE).getString("language", null))
        // A new start reads the saved language.
        assertTrue(MainScreen().shows("Доступ и поддержка"))
    }

    @Test
    fun importFromSubscriptionFieldListsRoutes() {
        val screen = MainScreen()
        screen.importField("$tallinn\n$bucharest")
        // The import finishes off the main thread, so the test polls until the count message
        // appears.
        screen.waitUntil { screen.shows("Imported 2 routes.") }
        // One button per route, the primary one marked, under the country groups.
        val routes = screen.texts().filter { it == "Reality" || it == "Selected · Reality" }
        // Sorting makes the check independent of screen order and of which route became the
        // primary one.
        assertEquals(screen.texts().toString(), listOf("Reality", "Selected · Reality"), routes.sorted())
        assertFalse(screen.shows("No external routes"))
        // The imported subscription fills the connection card.
        assertTrue(screen.isEnabled("Connect"))
    }

    @Test
    fun canonicalLinkAsksBeforeReplacingAndOffersRecovery() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://subscriptions.example/sub/f/abcdefghijklmnop1234.txt"))
        val screen = MainScreen()
        screen.importField(tallinn)
        screen.waitUntil { screen.shows("Imported 1 routes.") }
        // The link reaches the running activity as a new intent. Because routes are already saved,
        // it asks before replacing them instead of importing at once.
        screen.controller.newIntent(view)
        screen.idle()
        assertTrue(screen.texts().toString(), screen.shows("Replace saved access?"))
        // Recreated while asking, the activity tells that the replacement stopped.
        screen.controller.recreate()
        screen.idle()
        assertTrue(screen.texts().toString(), screen.shows("Import interrupted"))
        screen.click("OK")
        assertFalse(screen.shows("Import interrupted"))
        // The same link is sent again to reach the dialog after the interruption was acknowledged.
        screen.controller.newIntent(view)
        screen.idle()
        screen.click("Replace access")
        // This build holds no manifest trust root, so the signed subscription is not verified
        // and the recovery offers the account and support instead of a retry.
        screen.waitUntil { screen.shows("Could not verify this subscription.") }
        assertFalse(screen.shows("Try Again"))
        assertTrue(screen.isEnabled("Open account"))
        screen.click("Contact support")
        // Support opens as an intent whose data is a mailto URI.
        assertEquals("mailto:support@vpn-app.example", shadowOf(screen.activity).nextStartedActivity.dataString)
        // The saved access stays.
        assertEquals(listOf("Tallinn · Reality"), SubscriptionStore.loadNodes(context).map { it.title })
    }

    @Test
    fun refreshDownloadsTheSavedSubscriptionAgain() {
        // The handler reads routes at each request, so changing it between import and refresh
        // changes what the server returns.
        var routes = tallinn
        // Port 0 lets the system choose a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            // The companion manifests are missing, so the plain list is used.
            val body = routes.toByteArray()
            // Only the list path answers. Every other path gets 404, and a length of -1 means no
            // response body.
            val status = if (exchange.requestURI.path == "/sub/f/token.txt") 200 else 404
            exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val screen = MainScreen()
            screen.importField("http://127.0.0.1:${server.address.port}/sub/f/token.txt")
            screen.waitUntil { screen.shows("Imported 1 routes.") }
            routes = "$tallinn\n$bucharest"
            screen.click("Refresh Subscription")
            screen.waitUntil { screen.shows("Refreshed 2 routes.") }
            assertEquals(2, SubscriptionStore.loadNodes(context).size)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun diagnosticsConsentCardAsksAndChanges() {
        // A signed subscription lets the app install the diagnostics pilot when it starts.
        val node = ImportedVlessNode(
            id = "de-1", title = "Berlin · Reality", nodeCode = "DE", server = "de.primary.example", port = 443,
            uuid = "u", flow = null, serverName = "de.primary.example", publicKey = "k", shortId = "01", fingerprint = "chrome",
        )
        AndroidKeyStoreProvider.install()
        // The store hands out a write ticket, and finally releases it whether or not the write was
        // accepted.
        val ticket = checkNotNull(SubscriptionStore.beginProfileWrite())
        try {
            val routes = ImportedAccessProfile.SvobodaRoutes(
                listOf(node),
                manifestRevision = 7,
                manifestFormat = ManifestFormat.V1,
                manifestContentFloor = ManifestContentFloor(7, "a".repeat(64)),
            )
            // check fails the test if the store refuses the write.
            check(SubscriptionStore.acceptProfileWrite(context, ticket, "https://subscriptions.example/sub/f/${"D".repeat(20)}.txt", routes) { true })
        } finally {
            SubscriptionStore.finishProfileWrite(ticket)
        }
        // The screen starts only after the profile is saved, because the pilot is installed as the
        // app starts.
        val screen = MainScreen()
        assertTrue(screen.texts().toString(), screen.shows("Connection diagnostics"))
        screen.click("Send automatically")
        assertTrue(screen.texts().toString(), screen.shows("Automatic"))
        screen.click("Turn off")
        assertTrue(screen.texts().toString(), screen.texts().contains("Off"))
        // The opt-out is checked in the pilot's consent state as well as on screen.
        assertEquals(DiagnosticsConsent.OptedOut, ProcessAndroidDiagnosticsPilot.active.value?.consent?.value)
    }

    @Test
    fun routeSelectionIsSavedAndShown() {
        val screen = MainScreen()
        screen.importField("$tallinn\n$bucharest")
        screen.waitUntil { screen.shows("Imported 2 routes.") }
        // Both routes are Reality routes; the unselected one reads just "Reality".
        screen.click("Reality")
        screen.waitUntil { screen.shows("Selected route:") }
        // The title is read back from the status line and compared with the node the store holds
        // as selected.
        val title = screen.texts().first { it.startsWith("Selected route: ") }.removePrefix("Selected route: ")
        val selected = SubscriptionStore.loadNodes(context).single { it.id == SubscriptionStore.selectedNodeId(context) }
        assertEquals(selected.title, title)
        // The connection card names the selected route.
        assertTrue(screen.texts().contains(title))
    }

    @Test
    fun statusCardShowsBadgeAndDetails() {
        val screen = MainScreen()
        assertTrue(screen.shows("Disconnected"))
        screen.click("Connection details")
        assertTrue(screen.texts().toString(), screen.shows("Android safety"))
        assertTrue(screen.shows("Status detail"))
        screen.click("Open Android VPN settings")
        // The button starts the system's VPN settings action.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(screen.activity).nextStartedActivity.action)
        screen.click("Hide connection details")
        assertFalse(screen.shows("Status detail"))
    }

    @Test
    fun supportLinkOpensMail() {
        val screen = MainScreen()
        screen.click("Contact support")
        val started = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, started.action)
        assertEquals("mailto:support@vendor.example", started.dataString)
    }

    /**
     * The button resolves the cabinet URL and hands it to the portal dialog. The dialog compares
     * its start URL with AccountPortal.deletionPageUrl, whose language check is one of the code's
     * blanked strings, so the job ends there, as the dialog opens.
     */
    @Test
    fun accountButtonOpensThePortalDialog() {
        val screen = MainScreen()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        var failure: Throwable? = null
        // The failure surfaces as an uncaught exception on the test thread, so a temporary handler
        // records it. finally puts the previous handler back.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, error -> failure = error }
        try {
            screen.click("Account and payment")
            screen.waitUntil { failure != null }
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // Only the two innermost stack frames are compared, each as its simple class name and
        // method name.
        val end = checkNotNull(failure).stackTrace.take(2).map { "${it.className.substringAfterLast('.')}.${it.methodName}" }
        assertEquals(listOf("AccountPortal.deletionPageUrl", "AccountPortalDialogKt.AccountPortalDialog"), end)
    }

    @Test
    fun updateCheckMessages() {
        // Seeding a Connecting state makes the update check refuse with a toast.
        VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN tunnel...")
        val screen = MainScreen()
        screen.click("Check for updates")
        screen.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            "Finish connecting or disconnect the VPN before checking for updates.",
            ShadowToast.getTextOfLatestToast(),
        )
        // Disconnected, the check runs over the default network; the test hosts file does not
        // resolve the release host, so the catalog cannot be read.
        VpnStatusStore.write(context, VpnState.Disconnected, "VPN is not connected.")
        screen.click("Check for updates")
        // The wait counts toasts, because the first toast's text would already pass a non-null
        // check.
        screen.waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Could not check for updates.", ShadowToast.getTextOfLatestToast())
        // The button is enabled again after the check failed.
        assertTrue(screen.isEnabled("Check for updates"))
    }

    @Test
    fun failureReportCanBeViewedAndShared() {
        // The failure is seeded before the screen starts. The report shows and shares the English
        // text of the local failure.
        VpnStatusStore.writeStartupFailure(context, "No route answered.", LocalStartupFailure("All 2 routes failed.", "Все 2 маршрута не ответили."))
        val screen = MainScreen()
        assertTrue(screen.shows("Failed"))
        screen.click("View failure report")
        assertTrue(screen.texts().toString(), screen.shows("All 2 routes failed."))
        screen.click("Share…")
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("All 2 routes failed.", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun screenshotFixtureShowsDemoRoutesOnDebuggableBuilds() {
        // The extra takes effect only when the application is debuggable.
        val intent = Intent(context, MainActivity::class.java).putExtra("digital.svoboda.android.SCREENSHOT_FIXTURE", true)
        // A release build ignores the extra.
        assertFalse(MainScreen(intent).shows("India · Reality"))
        // The flag is set on the running application's info, so the next activity started in this
        // test sees a debuggable build.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val screen = MainScreen(intent)
        assertTrue(screen.texts().toString(), screen.shows("India · Reality"))
        assertTrue(screen.shows("10 routes ready."))
        assertTrue(screen.texts().containsAll(listOf("India", "Romania", "Naive H3", "Selected · Reality")))
    }
}
