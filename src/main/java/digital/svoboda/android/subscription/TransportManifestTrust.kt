/*
 * Builds the manifest verifier from a base64url value in the app's own meta-data, or returns null
 * when that entry is missing or blank.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.content.pm.PackageManager
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object TransportManifestTrust {
    fun verifier(context: Context): SignedTransportManifestVerifier? {
        val value = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData?.getString("digital.svoboda.transport_manifest_root_spki")
            ?.trim()
            .orEmpty()
        if (value.isEmpty()) return null
        return SignedTransportManifestVerifier(decodeRoot(value))
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeRoot(value: String): ByteArray {
        // Restores the padding that unpadded base64url omits: 43 characters get one "=", 42 get
        // two, and a multiple of four gets none.
        val padding = (4 - value.length % 4) % 4
        return Base64.UrlSafe.decode(value + "=".repeat(padding))
    }
}
