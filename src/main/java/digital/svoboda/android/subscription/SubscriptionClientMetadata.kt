/*
 * Builds an opt-in diagnostic header for first-party subscription requests. Consent is a boolean
 * in private SharedPreferences that defaults to off. headerFor returns null unless the URL passes
 * admits and consent is on. It then collects the OS release, device model and physical network
 * kind and hands them to encode, which filters each field through an allow-list and
 * percent-encodes the model.
 */
package digital.svoboda.android.subscription

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import digital.svoboda.android.diagnostics.AndroidDirectDiagnosticHttps
import java.net.URI
import java.util.Locale

/** Inspectable, opt-in first-party client metadata. Disabled by default. */
object SubscriptionClientMetadata {
    /** Versioned diagnostic header name. */
    const val HEADER = "X-Svoboda-Client"

    /**
     * The key defaults to false, so renaming it turns sharing back off for every install.
     */
    private const val CONSENT_KEY = "share_subscription_diagnostics_v1"
    /**
     * Admits /sub/f/<token>.txt or .yaml and /sub/m/<token>.json or .v2.json, where the token is
     * 1–256 URL-safe characters. matches requires the whole raw path to fit.
     */
    private val path = Regex(
        "/sub/(?:f/[A-Za-z0-9_-]{1,256}\\.(?:txt|yaml)|" +
            "m/[A-Za-z0-9_-]{1,256}(?:\\.v2)?\\.json)"
    )
    /**
     * Accepts one to five numeric parts, with an optional suffix led by - or + and at most 15
     * characters, such as "1.2.3-beta".
     */
    private val versionPattern = Regex(
        "[0-9]{1,10}(?:\\.[0-9]{1,10}){0,4}" +
            "(?:[-+][A-Za-z0-9][A-Za-z0-9._+-]{0,14})?"
    )
    private val osPattern = Regex("[0-9]+(?:\\.[0-9]+)*")
    private val modelPattern =
        Regex("[\\p{L}\\p{N} ._+,()&'-]{1,64}")

    fun enabled(context: Context): Boolean =
        preferences(context).getBoolean(CONSENT_KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(CONSENT_KEY, enabled).apply()
    }

    fun headerFor(context: Context, url: String): String? {
        // A failure while reading preferences counts as no consent, so it suppresses the header
        // instead of throwing.
        if (!admits(url) || !runCatching { enabled(context) }.getOrDefault(false)) return null
        // Any failure in the network lookup, or no physical network, yields "unknown".
        val network = runCatching {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities =
                manager?.activeNetwork?.let(manager::getNetworkCapabilities)
            AndroidDirectDiagnosticHttps.physicalNetwork(capabilities)
                ?.name?.lowercase(Locale.ROOT)
        }.getOrNull() ?: "unknown"
        return encode(
            version = "0.2.20261129.3",
            os = Build.VERSION.RELEASE,
            model = Build.MODEL,
            network = network
        )
    }

    /** True only for complete first-party subscription metadata (HTTPS/443). */
    fun admits(url: String): Boolean = runCatching {
        // A malformed URL makes the URI constructor throw, and runCatching turns that into false.
        // Port -1 means no explicit port, which for HTTPS means 443.
        val uri = URI(url)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) in FirstPartySignedOriginPlan.metadataHosts &&
            uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null && path.matches(uri.rawPath.orEmpty())
    }.getOrDefault(false)

    /**
     * Encodes a compact header of at most 256 characters. An invalid version suppresses the
     * header; other malformed fields are degraded to `unknown` individually.
     */
    fun encode(
        version: String,
        os: String,
        model: String,
        network: String
    ): String? {
        // Only the version field can suppress the whole header; the other fields fall back to
        // "unknown".
        if (version.length > 32 || !versionPattern.matches(version)) return null
        val safeOS = os.takeIf { it.length <= 24 && osPattern.matches(it) } ?: "unknown"
        val safeModel =
            model.takeIf {
                // A model must pass both limits: 1–64 allowed characters and at most 96 UTF-8
                // bytes.
                modelPattern.matches(it) && it.toByteArray(Charsets.UTF_8).size <= 96
            } ?: "unknown"
        val safeNetwork = network.takeIf { it in setOf("wifi", "cellular", "ethernet") }
            ?: "unknown"
        val prefix = "v1;platform=android;version=$version;os=$safeOS;model="
        val suffix = ";network=$safeNetwork"
        val escapedModel = encodeValue(safeModel)
        // The length guard only affects the model. For example, 96 bytes that all need escaping
        // become 288 characters, which is over 256 alone, so the model is sent as "unknown".
        val value =
            if (prefix.length + escapedModel.length + suffix.length <= 256) escapedModel
            else "unknown"
        return prefix + value + suffix
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("subscription_client_metadata", Context.MODE_PRIVATE)

    /**
     * Percent-encodes each UTF-8 byte except the unreserved ASCII characters, using uppercase hex.
     * A space becomes %20 and "é" becomes %C3%A9.
     */
    private fun encodeValue(value: String): String = buildString {
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val unsigned = byte.toInt() and 0xff
            // Bytes from 0x80 upward map to characters outside every allowed range, so multibyte
            // characters are always escaped.
            val char = unsigned.toChar()
            if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "-._~") {
                append(char)
            } else {
                append('%')
                append("0123456789ABCDEF"[unsigned ushr 4])
                append("0123456789ABCDEF"[unsigned and 0xF])
            }
        }
    }
}
