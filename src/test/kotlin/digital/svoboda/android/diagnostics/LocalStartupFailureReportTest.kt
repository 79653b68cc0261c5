/*
 * Builds a LocalStartupAttempt by hand and checks the English and Russian texts that
 * VpnStatusStore publishes for the failure card. The attempt holds the profile, the route's
 * position and transport, the stage and the latest health, and report() turns them into fixed
 * lines that writeStartupFailure stores along with the Failed state. The test also checks that the
 * published report is gone after the next status write.
 */
package digital.svoboda.android.diagnostics

import digital.svoboda.android.subscription.ImportedNodeTransport
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.vpn.TunnelHealth
import digital.svoboda.android.vpn.VpnState
import digital.svoboda.android.vpn.VpnStatusStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A failed start's local report, as the status store publishes it for the failure card. */
@RunWith(RobolectricTestRunner::class)
class LocalStartupFailureReportTest {
    @Test
    fun failedStartPublishesBilingualReport() {
        val context = RuntimeEnvironment.getApplication()
        val attempt = LocalStartupAttempt()
        // "Paid" shows up lower-cased as "paid" in the report.
        attempt.profileLoaded("Paid")
        // Route 2 of 3; the node code "de" is shown upper-cased and the transport as hysteria2 on
        // the Route line.
        attempt.beginRoute(
            ImportedVlessNode(
                id = "de-2", transport = ImportedNodeTransport.HYSTERIA2, title = "Berlin · Hysteria2", nodeCode = "de",
                server = "de.primary.example", port = 443, uuid = null, flow = null, serverName = "de.primary.example",
                publicKey = null, shortId = "", fingerprint = "chrome",
            ),
            number = 2,
            count = 3,
        )
        attempt.stage = LocalStartupAttempt.Stage.Checking
        // With HTTPS failing, this health renders as "IP + · DNS + · HTTPS −".
        attempt.latestHealth = TunnelHealth(ipRouteAvailable = true, dnsAvailable = true, httpsAvailable = false)

        // Message and report are written together: the report is published through
        // localStartupFailure, and the stored state becomes Failed.
        VpnStatusStore.writeStartupFailure(context, "The route did not pass the internet check.", attempt.report())

        val shown = checkNotNull(VpnStatusStore.localStartupFailure.value)
        // The lines come in a fixed order: heading, stage, profile, route, health, build.
        assertEquals(
            listOf(
                "SVOBODA Android · Connection failed",
                "Stage: Checking internet access through the tunnel",
                "Profile: paid",
                "Route: 2 of 3 · DE · hysteria2",
                "IP + · DNS + · HTTPS −",
                "Build: a41b60ec94bc",
            ),
            shown.english.lines(),
        )
        // Only the stage and route lines are checked in Russian, where "of" becomes "из".
        assertEquals("Этап: Проверка интернета через туннель", shown.russian.lines()[1])
        assertEquals("Маршрут: 2 из 3 · DE · hysteria2", shown.russian.lines()[3])
        assertEquals(VpnState.Failed, VpnStatusStore.read(context).state)
        // A later status write clears the report of the earlier failed start.
        VpnStatusStore.write(context, VpnState.Disconnected, "VPN is not connected.")
        assertNull(VpnStatusStore.localStartupFailure.value)
    }
}
