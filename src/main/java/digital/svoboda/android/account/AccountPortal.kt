/*
 * Validates and builds HTTPS addresses for an account portal on one fixed host, and calls two of
 * its JSON endpoints. accessProof turns an imported access link into a SHA-256 digest of its path
 * token. createClaimUrl posts that digest with the client channel and checks the returned claim
 * URL through validateClaimUrl. handoffToken parses handoff URLs, and redeemHandoff posts the
 * token and checks the returned subscription URL through accessProof. The object keeps no mutable
 * state, and both network calls block the calling thread.
 */
package digital.svoboda.android.account

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Small Android contract for the public Svoboda account portal.
 */
object AccountPortal {
    /**
     * Both endpoints and every host check derive from this constant, so changing it moves all of
     * them together.
     */
    private const val PUBLIC_HOST = "portal.example"
    private const val CLAIM_ENDPOINT = "https://$PUBLIC_HOST/api/account/app-claim-link"
    private const val HANDOFF_ENDPOINT = "https://$PUBLIC_HOST/api/account/app-handoff/redeem"

    private val tokenPattern = Regex("")
    private val originHostnamePattern = Regex("")
    /**
     * Builds one path for each language in the outer set and each of the four documents.
     * isAllowedMainFrameUrl compares raw paths against it exactly.
     */
    private val legalPagePaths = setOf("", "").flatMap { lang ->
        listOf("data-deletion", "google-play-privacy", "privacy", "terms")
            .map { document -> "/$lang/legal/$document.html" }
    }.toSet()
    /**
     * Matched as whole raw paths with no prefix matching, so a subpath such as /api/account/me/x
     * is rejected.
     */
    private val playAccountApiPaths = setOf(
        "/api/account/me",
        "/api/account/register",
        "/api/account/recover",
        "/api/account/claim",
        "/api/account/logout",
        "/api/account/app-handoff",
        "/api/account/trial",
    )

    /**
     * Removing the ".debug" suffix first lets a debug build of the Play application ID also map to
     * android-play. Every other ID maps to android-direct.
     */
    fun clientChannel(applicationId: String): String =
        if (applicationId.removeSuffix(".debug") == "digital.svoboda.vpn") "android-play"
        else "android-direct"

    /** Creates only a one-way proof from the access link. */
    fun accessProof(sourceUrl: String): String {
        // Any parse failure is rethrown with the same message as every later rejection, so callers
        // cannot tell which check failed.
        val uri = runCatching { URI(sourceUrl.trim()) }.getOrElse {
            throw IllegalArgumentException("Import a current Svoboda access link first.")
        }
        // Every query and fragment item must be the signature parameter.
        val queryKeys = listOfNotNull(uri.rawQuery, uri.rawFragment).all { queryText ->
            queryText.isNotEmpty() && queryText.split(*charArrayOf()).all { item ->
                URLDecoder.decode(item.substringBefore('='), StandardCharsets.UTF_8.name())
                    .equals("svoboda_signed", ignoreCase = true)
            }
        }
        // A port of -1 means no explicit port, so even an explicit :443 is rejected. The scheme is
        // compared case-insensitively.
        val valid = uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.port == -1 &&
            uri.userInfo == null &&
            queryKeys
        // A link that fails these checks or the host pattern falls through to the throw at the
        // end.
        if (valid && originHostnamePattern.matches(uri.host)) {
            // The raw path must be exactly /sub/f/ followed by 32 to 128 letters, digits,
            // underscores or hyphens, then .txt. Percent-escapes cannot match. For example, a
            // 40-character name yields that 40-character group as the token.
            val token = Regex("""^/sub/f/([A-Za-z0-9_-]{32,128})\.txt$""")
                .matchEntire(uri.rawPath.orEmpty())
                ?.groupValues
                ?.get(1)
                ?: throw IllegalArgumentException("Import a current Svoboda access link first.")
            require(tokenPattern.matches(token)) {
                "Import a current Svoboda access link first."
            }
            // Only the digest of the token's UTF-8 bytes leaves this method, never the token
            // itself. Each of the 32 digest bytes is masked to 0–255 before formatting, and the
            // pieces are concatenated.
            return MessageDigest.getInstance("SHA-256")
                .digest(token.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { byte -> "".format(byte.toInt() and 0xff) }
        }
        throw IllegalArgumentException("Import a current Svoboda access link first.")
    }

    /** Exchanges only the one-way proof for a claim URL. */
    fun createClaimUrl(sourceUrl: String, clientChannel: String): String {
        // accessProof runs before any connection opens, so an invalid link throws without network
        // traffic. The body stays a byte array so the finally block can zero it.
        val body = JSONObject()
            .put("access_proof", accessProof(sourceUrl))
            .put("client_channel", clientChannel)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        val connection = URL(CLAIM_ENDPOINT).openConnection() as HttpsURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                // With redirects disabled, a 3xx answer is not followed; it takes the non-200
                // branch and reads the error stream.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 12_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }
            connection.outputStream.use { it.write(body) }
            // errorStream can be null. The text then becomes empty, JSON parsing fails, and the
            // generic error is thrown.
            val source = if (connection.responseCode == 200) connection.inputStream
            else connection.errorStream
            val text = source?.buffered()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Reading continues while no more than 8192 bytes are collected, so at most 9216
                // bytes are read. An 8192-byte body reaches end of stream and is accepted, while
                // 8193 bytes raise the error below.
                while (output.size() <= 8192) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, /* off = */ 0, /* len = */ read)
                }
                val bytes = output.toByteArray()
                if (bytes.size > 8192) error("Account access is temporarily unavailable.")
                String(bytes, StandardCharsets.UTF_8)
            }
            // A parse failure becomes null and ends in the same generic error as a negative
            // response.
            val response = runCatching { JSONObject(text.orEmpty()) }.getOrNull().takeIf {
                it?.optBoolean(/* name = */"", /* defaultValue = */false) == true
            }
            // The url must be non-blank and pass validateClaimUrl, which throws its own
            // IllegalStateException on failure.
            response?.optString(/* name = */ "url")?.takeIf { it.isNotBlank() }?.let(::validateClaimUrl)
                ?: error("Account access is temporarily unavailable.")
        } finally {
            // Runs on success and on every exception.
            body.fill(0)
            connection.disconnect()
        }
    }

    fun cabinetUrl(clientChannel: String): String {
        // Throws IllegalArgumentException for any channel other than the two supported ones.
        requireSupportedChannel(clientChannel)
        return "https://$PUBLIC_HOST/account/?channel=${
            URLEncoder.encode(clientChannel, StandardCharsets.UTF_8.name())
        }"
    }

    /**
     * Reconstructs the cabinet address in native code; only the exact HTTPS
     * cabinet URL is accepted.
     */
    fun embeddedCabinetUrl(
        rawUrl: String,
        clientChannel: String,
        language: String = "",
    ): String {
        requireSupportedChannel(clientChannel)
        require(language == "" || language == "") { "Unsupported account language." }
        val uri = runCatching { URI(rawUrl) }.getOrElse {
            throw IllegalArgumentException("Invalid account page.")
        }
        // The query may carry only channel and lang keys; their incoming values are discarded
        // below.
        val valid = uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            uri.host?.lowercase(Locale.ROOT) == PUBLIC_HOST &&
            uri.port == -1 &&
            uri.userInfo == null &&
            uri.rawPath in setOf("/account", "/account/") &&
            hasOnlyAccountQuery(uri.rawQuery)
        if (!valid) throw IllegalArgumentException("Invalid account page.")

        val encodedLanguage = URLEncoder.encode(language, StandardCharsets.UTF_8.name())
        val encodedChannel = URLEncoder.encode(clientChannel, StandardCharsets.UTF_8.name())
        // The result is rebuilt from constants and the encoded arguments. Only the fragment of
        // rawUrl is copied through, and it is copied raw.
        return buildString {
            append("https://")
            append(PUBLIC_HOST)
            append("/account/?lang=")
            append(encodedLanguage)
            append("&channel=")
            append(encodedChannel)
            uri.rawFragment?.let {
                append('#')
                append(it)
            }
        }
    }

    fun deletionPageUrl(language: String): String {
        require(language == "" || language == "")
        // The language is inserted unencoded, so the require above is its only guard.
        return "https://$PUBLIC_HOST/$language/legal/data-deletion.html"
    }

    /** App-owned top-level navigation policy. */
    fun isAllowedMainFrameUrl(rawUrl: String, clientChannel: String): Boolean {
        // android-direct allows any first-party URL, android-play only the account page and legal
        // pages, and any other channel nothing.
        val uri = firstPartyUrl(rawUrl) ?: return false
        return when (clientChannel) {
            "android-direct" -> true
            "android-play" -> if (uri.rawPath == "/account" || uri.rawPath == "/account/") {
                // The Play account page needs exactly one channel=android-play item, at most one
                // lang item, and no other items. A missing query is rejected.
                val query = uri.rawQuery?.split(*charArrayOf()).orEmpty()
                val channelItems = query.filter { it == "channel=android-play" }
                val languageItems = query.filter { it == "lang=en" || it == "lang=ru" }
                uri.rawQuery != null && channelItems.size == 1 &&
                    languageItems.size <= 1 &&
                    query.size == channelItems.size + languageItems.size
            } else {
                // Legal pages are allowed only with no query at all.
                uri.rawPath in legalPagePaths && uri.rawQuery == null
            }
            else -> false
        }
    }

    fun isAllowedPlayResource(rawUrl: String, isMainFrame: Boolean): Boolean {
        // A top-level request uses the Play main-frame policy.
        if (isMainFrame) return isAllowedMainFrameUrl(rawUrl, "android-play")
        val uri = firstPartyUrl(rawUrl) ?: return false
        // A subresource must be an exact API path or an /assets/ path that normalization leaves
        // unchanged and that holds no percent sign. For example, /assets/../api/x normalizes
        // differently and is rejected.
        return uri.rawPath in playAccountApiPaths ||
            (uri.rawPath.startsWith("/assets/") && uri.rawPath == uri.normalize().rawPath &&
                '%' !in uri.rawPath)
    }

    fun isSupportEmailUrl(rawUrl: String): Boolean {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
        // A mailto link with a fragment is always rejected.
        if (!uri.scheme.equals("mailto", ignoreCase = true) || uri.rawFragment != null) return false
        // The address comes from the raw part before '?', and the query from the decoded part
        // after it. The query must be empty or a single subject= item with no '&', CR or LF, so no
        // other header can be added.
        val address = uri.rawSchemeSpecificPart.substringBefore('?')
        val query = uri.schemeSpecificPart.substringAfter('?', "")
        return address.equals("", ignoreCase = true) &&
            (query.isEmpty() || (query.startsWith("subject=") &&
                query.none { it == '&' || it == '\r' || it == '\n' }))
    }

    /**
     * Returns null on a parse failure or when the scheme, host, port or user info does not match.
     * The scheme and host are compared case-insensitively.
     */
    private fun firstPartyUrl(rawUrl: String): URI? {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return null
        return uri.takeIf {
            it.scheme.equals("https", ignoreCase = true) &&
                it.host.equals(PUBLIC_HOST, ignoreCase = true) &&
                it.port == -1 && it.userInfo == null
        }
    }

    fun isHandoffUrl(rawUrl: String, clientChannel: String): Boolean =
        runCatching { handoffToken(rawUrl, clientChannel) }.isSuccess

    fun handoffToken(rawUrl: String, clientChannel: String): String {
        requireSupportedChannel(clientChannel)
        val uri = runCatching { URI(rawUrl) }.getOrElse { throw IllegalArgumentException("Invalid account handoff.") }
        // The path embeds the channel, so a handoff issued for android-play fails when checked as
        // android-direct.
        val expectedPath = "/account/handoff/$clientChannel"
        val fragment = uri.rawFragment.orEmpty()
        // The fragment must start with token= and contain no '&', so it carries exactly one
        // parameter.
        val token = fragment.takeIf { it.startsWith("token=") && '&' !in it }?.removePrefix("token=")
        val valid = uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            uri.host?.lowercase(Locale.ROOT) == PUBLIC_HOST &&
            uri.port == -1 && uri.userInfo == null &&
            uri.rawPath == expectedPath && uri.rawQuery == null &&
            token != null && tokenPattern.matches(token)
        if (!valid) throw IllegalArgumentException("Invalid account handoff.")
        return token
    }

    fun redeemHandoff(rawUrl: String, clientChannel: String): String {
        val token = handoffToken(rawUrl, clientChannel)
        val body = JSONObject()
            .put("handoff_token", token)
            .put("client_channel", clientChannel)
            .toString().toByteArray(StandardCharsets.UTF_8)
        val connection = URL(HANDOFF_ENDPOINT).openConnection() as HttpsURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 12_000
                doOutput = true
                // Unlike createClaimUrl, this call sends a fixed Content-Length equal to the body
                // size.
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                setRequestProperty("X-Svoboda-App-Handoff", "1")
            }
            connection.outputStream.use { it.write(body) }
            // The body is read for any status; the 200 requirement is checked together with the
            // parsed JSON.
            val text = readBoundedResponse(connection)
            val response = runCatching { JSONObject(text) }.getOrNull().takeIf {
                it != null && connection.responseCode == 200 && it.optBoolean(/* name = */"", /* defaultValue = */false)
            }
            // The URL is nested under entitlement and must pass validateSubscriptionUrl, which
            // throws IllegalArgumentException from accessProof when it is rejected.
            response?.optJSONObject(/* name = */ "entitlement")?.optString(/* name = */ "subscription_url")?.takeIf { it.isNotBlank() }?.let(::validateSubscriptionUrl)
                ?: error("Account handoff is no longer valid.")
        } finally {
            body.fill(0)
            connection.disconnect()
        }
    }

    /**
     * Failures throw IllegalStateException with the same message createClaimUrl uses for server
     * errors.
     */
    fun validateClaimUrl(rawUrl: String): String {
        val uri = runCatching { URI(rawUrl) }.getOrElse {
            throw IllegalStateException("Account access is temporarily unavailable.")
        }
        val fragment = uri.rawFragment.orEmpty()
        val token = fragment.takeIf { it.startsWith("claim=") }?.removePrefix("claim=")
        // The path must be exactly /account/ with the trailing slash, and the fragment must start
        // with claim=.
        val valid = uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            uri.host?.lowercase(Locale.ROOT) == PUBLIC_HOST &&
            uri.port == -1 &&
            uri.userInfo == null &&
            uri.rawPath == "/account/" &&
            uri.rawQuery == null &&
            token != null &&
            tokenPattern.matches(token)
        if (!valid) throw IllegalStateException("Account access is temporarily unavailable.")
        // toASCIIString percent-encodes any non-ASCII characters in the returned URL.
        return uri.toASCIIString()
    }

    fun validateSubscriptionUrl(rawUrl: String): String =
        URI(accessProof(rawUrl).let { rawUrl.trim() }).toASCIIString()

    private fun readBoundedResponse(connection: HttpsURLConnection): String {
        val source = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        // A null stream yields an empty string, which then fails JSON parsing in redeemHandoff.
        return (source ?: return "").buffered().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (output.size() <= 8192) {
                val read = input.read(buffer)
                if (read <= 0) break
                output.write(buffer, /* off = */ 0, /* len = */ read)
            }
            val bytes = output.toByteArray()
            // Uses the same 8192-byte limit and read loop as createClaimUrl.
            if (bytes.size > 8192) error("Account handoff is temporarily unavailable.")
            String(bytes, StandardCharsets.UTF_8)
        }
    }

    private fun requireSupportedChannel(clientChannel: String) {
        require(clientChannel == "android-direct" || clientChannel == "android-play") {
            "Unsupported Android account channel."
        }
    }

    private fun hasOnlyAccountQuery(rawQuery: String?): Boolean {
        // A null or blank query passes. Keys are lowercased before comparison, values are not
        // checked, and repeated keys are allowed.
        if (rawQuery.isNullOrBlank()) return true
        return rawQuery.split(*charArrayOf()).all { item ->
            item.substringBefore('=').lowercase(Locale.ROOT) in setOf("channel", "lang")
        }
    }
}
