/*
 * Runs the diagnostics consent lifecycle through the process-wide pilot. Each installFor call
 * saves a fresh signed route list and reinstalls, and the pilot that
 * ProcessAndroidDiagnosticsPilot then publishes is the one under test. The choice is kept in the
 * "svoboda-connection-diagnostics" preferences under a consent string and an automatic flag, and
 * the assertions show the two keys replacing each other as the choice changes. closePilot runs
 * after each test, so the next one starts with no active pilot.
 */
package digital.svoboda.android.diagnostics

import android.content.Context
import digital.svoboda.android.subscription.ImportedAccessProfile
import digital.svoboda.android.subscription.ImportedVlessNode
import digital.svoboda.android.subscription.ManifestContentFloor
import digital.svoboda.android.subscription.ManifestFormat
import digital.svoboda.android.subscription.SubscriptionStore
import digital.svoboda.host.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Consent of the diagnostics pilot that VariantDiagnosticLab installs for a saved signed
 * subscription: first-use offer, answer, change, and the saved choice restored by the next install.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsConsentTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read directly, to check what the pilot persisted apart from its in-memory state.
     */
    private val saved = context.getSharedPreferences("svoboda-connection-diagnostics", Context.MODE_PRIVATE)

    /**
     * The key store provider is installed before each test, ahead of any profile write.
     */
    @Before
    fun keyStore() = AndroidKeyStoreProvider.install()

    @After
    fun closePilot() = ProcessAndroidDiagnosticsPilot.close()

    @Test
    fun firstUseOfferAnswerAndChangeAreSavedAndRestored() {
        val pilot = installFor("A")
        // A freshly installed pilot with nothing saved reports FirstUseUnanswered.
        assertEquals(DiagnosticsConsent.FirstUseUnanswered, pilot.consent.value)

        // Making the offer alone already saves AskPerFailure as the consent string, before any
        // answer.
        pilot.offerFirstUse()
        assertTrue(pilot.firstUseOffer.value)
        assertEquals("AskPerFailure", saved.getString("access_report_consent_v1", null))

        pilot.answerFirstUse(FirstUseChoice.AllowFutureReports)
        assertFalse(pilot.firstUseOffer.value)
        assertEquals(DiagnosticsConsent.AllowFutureReports, pilot.consent.value)
        // Allowing future reports removes the consent string and sets the automatic flag instead.
        assertFalse(saved.contains("access_report_consent_v1"))
        assertTrue(saved.getBoolean("access_journey_automatic_consent_v1", false))
        // The offer is made once.
        pilot.offerFirstUse()
        assertFalse(pilot.firstUseOffer.value)

        // A new access rebuilds the pilot from the saved choice.
        val next = installFor("B")
        // Installing for another subscription replaces the pilot object, so its consent can only
        // come from the saved preferences.
        assertNotSame(pilot, next)
        assertEquals(DiagnosticsConsent.AllowFutureReports, next.consent.value)

        // Opting out swaps the keys back: the string returns as OptedOut and the automatic flag is
        // removed.
        next.changeConsent(DiagnosticsConsent.OptedOut)
        assertEquals(DiagnosticsConsent.OptedOut, next.consent.value)
        assertEquals("OptedOut", saved.getString("access_report_consent_v1", null))
        assertFalse(saved.contains("access_journey_automatic_consent_v1"))
        // A third install reads OptedOut back, so the change survives a rebuild.
        assertEquals(DiagnosticsConsent.OptedOut, installFor("C").consent.value)
    }

    /** Saves a signed route list for its own subscription link, then installs as the app does. */
    private fun installFor(letter: String): AndroidDiagnosticsPilot {
        // Only the id carries the letter; the rest of the node is the same on every call.
        val node = ImportedVlessNode(
            id = "de-$letter", title = "Berlin · Reality", nodeCode = "DE", server = "de.primary.example", port = 443,
            uuid = "u", flow = null, serverName = "de.primary.example", publicKey = "k", shortId = "01", fingerprint = "chrome",
        )
        // Revision 7 with a content floor of 64 'a' characters, in the shape a verified V1
        // manifest is saved with.
        val routes = ImportedAccessProfile.SvobodaRoutes(
            listOf(node),
            manifestRevision = 7,
            manifestFormat = ManifestFormat.V1,
            manifestContentFloor = ManifestContentFloor(7, "a".repeat(64)),
        )
        // checkNotNull fails the test if no write ticket is granted.
        val ticket = checkNotNull(SubscriptionStore.beginProfileWrite())
        try {
            // The token is the letter repeated 20 times, so each letter gives a distinct
            // subscription link.
            val source = "https://subscriptions.example/sub/f/${letter.repeat(20)}.txt"
            // check fails the test if the store declines the write.
            check(SubscriptionStore.acceptProfileWrite(context, ticket, source, routes) { true })
        } finally {
            // The ticket is finished even if the write throws, so later installs can begin a write
            // of their own.
            SubscriptionStore.finishProfileWrite(ticket)
        }
        // Installs only after the write has finished and the ticket has been given back.
        VariantDiagnosticLab.install(context)
        // The pilot is read from the process-wide holder, since install does not return it.
        return checkNotNull(ProcessAndroidDiagnosticsPilot.active.value)
    }
}
