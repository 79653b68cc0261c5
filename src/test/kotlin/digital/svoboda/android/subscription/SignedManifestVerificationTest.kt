/*
 * Checks TransportManifestTrust with envelopes signed by the fixture. No verifier exists until the
 * trust root is set; signed v1 and v2 manifests both parse into the same single Hysteria2 route; a
 * payload changed after signing is refused; and a revision below a given minimum is refused. The
 * fixture is one field, so its root and signing keys match across trustRoot and both envelopes.
 */
package digital.svoboda.android.subscription

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedManifestVerificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val signer = SignedManifestFixture()

    @Test
    fun signedV1AndV2ManifestsImportAndATamperedOneIsRefused() {
        // Checked before trustRoot is called, which relies on Robolectric giving each test a fresh
        // application.
        assertNull("without the trust root no verifier exists", TransportManifestTrust.verifier(context))
        signer.trustRoot(context)
        val verifier = TransportManifestTrust.verifier(context)!!

        val v1 = signer.envelope(SignedManifestFixture.v1Payload())
        val v2 = signer.envelope(SignedManifestFixture.v2Payload())
        // Both candidates are passed, v2 first; the cast fails the test if anything other than
        // SvobodaRoutes comes back.
        val routes = SubscriptionImportParser.parseAccessProfileCandidates(listOf(v2, v1), verifier)
            as ImportedAccessProfile.SvobodaRoutes
        assertEquals(7, routes.manifestRevision)
        assertEquals(ImportedNodeTransport.HYSTERIA2, routes.nodes.single().transport)
        assertEquals("RO", routes.nodes.single().routeCode)
        assertEquals(ManifestFormat.V2, verifier.verify(v2).format)
        assertEquals(ManifestFormat.V1, verifier.verify(v1).format)

        // Swaps only the payload field: the base64url of the v1 text is replaced by that of a copy
        // naming another server, while the signature stays as it was.
        val tampered = v1.replace(
            SignedManifestFixture.v1Payload().let { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) },
            java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(SignedManifestFixture.v1Payload().replace("ro1.example", "evil.example").toByteArray()),
        )
        // Confirms the replacement took effect before the refusal is checked.
        assertNotEquals(v1, tampered)
        assertThrows(SubscriptionImportException::class.java) {
            SubscriptionImportParser.parseAccessProfile(tampered, verifier)
        }
        // An older revision than the saved one is refused as well.
        assertThrows(SubscriptionImportException::class.java) {
            // v1 carries revision 7, so a minimum of 8 refuses it.
            verifier.verify(v1, minimumRevision = 8)
        }
    }
}
