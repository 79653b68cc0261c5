/*
 * Checks SubscriptionClientMetadata: which URLs may carry the client metadata header, that a
 * header is produced only once the feature is enabled and only for such URLs, and how encode
 * formats or drops fields. The host is the first of FirstPartySignedOriginPlan's metadata hosts,
 * so these cases follow that list rather than a fixed name.
 */
package digital.svoboda.android.subscription

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionClientMetadataTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val host = FirstPartySignedOriginPlan.metadataHosts.first()
    private val manifest = "https://$host/sub/m/abcdef.v2.json"

    @Test
    fun headerOnlyWithConsentAndOnlyForFirstPartySubscriptionUrls() {
        assertTrue(SubscriptionClientMetadata.admits(manifest))
        // An explicit :443 is admitted here, unlike in AccountPortal's main-frame rule.
        assertTrue(SubscriptionClientMetadata.admits("https://$host:443/sub/f/abcdef.txt"))
        // Refused, one difference each: http, another port, user info, another host, and a
        // percent-encoded slash in the path.
        assertFalse(SubscriptionClientMetadata.admits("http://$host/sub/m/abcdef.json"))
        assertFalse(SubscriptionClientMetadata.admits("https://$host:8443/sub/m/abcdef.json"))
        assertFalse(SubscriptionClientMetadata.admits("https://user@$host/sub/m/abcdef.json"))
        assertFalse(SubscriptionClientMetadata.admits("https://other.example/sub/m/abcdef.json"))
        assertFalse(SubscriptionClientMetadata.admits("https://$host/sub/m/abc%2Fdef.json"))

        assertNull("off by default", SubscriptionClientMetadata.headerFor(context, manifest))
        // Once enabled for the context, the header begins with the v1 fields for this build.
        SubscriptionClientMetadata.setEnabled(context, true)
        val header = SubscriptionClientMetadata.headerFor(context, manifest)!!
        assertTrue(header, header.startsWith("v1;platform=android;version=0.2.20261129.3;os="))
        assertNull(SubscriptionClientMetadata.headerFor(context, "https://other.example/sub/m/abcdef.json"))

        // A version of "x" makes encode return null, dropping the whole header.
        assertNull("a bad version drops the header", SubscriptionClientMetadata.encode("x", "15", "Pixel", "wifi"))
        // Other bad fields degrade instead of dropping the header: the OS value "fifteen" and the
        // unknown network both become unknown, and the model is percent-encoded as UTF-8, so the
        // space becomes %20 and é becomes %C3%A9.
        assertEquals(
            "v1;platform=android;version=1.2;os=unknown;model=Pixel%20%C3%A9;network=unknown",
            SubscriptionClientMetadata.encode("1.2", "fifteen", "Pixel é", "satellite"),
        )
    }
}
