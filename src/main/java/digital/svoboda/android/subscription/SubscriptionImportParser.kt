/*
 * Fetches subscription input over HTTP, finds companion signed-manifest URLs and mirrors of them,
 * and turns the downloaded bodies into imported route profiles. The load functions return raw
 * bodies. Input that is not a URL passes through untouched. URL input is expanded into candidate
 * URLs: a /sub/f/<name>.txt link maps to /sub/m/<name>.json and .v2.json, and each of those is
 * repeated on admitted known origins. The candidates are tried in order, with fallback to the
 * direct link. The parse functions then decode plain or base64 bodies, verify signed envelopes and
 * read vless or hysteria2 link lines. The object keeps no mutable state, so each call is
 * independent, but signed input always needs a SignedTransportManifestVerifier.
 */
package digital.svoboda.android.subscription

import android.net.Network
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

object SubscriptionImportParser {
    /**
     * Caps a response without a byte range at 2 * 1024 * 1024 = 2,097,152 bytes in
     * executeHttpRequest.
     */
    private const val MAXIMUM_MANIFEST_BYTES = 2 * 1024 * 1024
    /**
     * A known origin's host must be plain ASCII letters, digits, dots and hyphens, or
     * candidatesForManifest skips that origin.
     */
    private val originHostnamePattern = Regex("^[A-Za-z0-9.-]+$")

    /**
     * Single-body entry point with no known origins; it throws for any input that needs signature
     * checking.
     */
    fun loadInput(input: String, requireSignedManifest: Boolean = false): String =
        loadInputWithOrigins(input, requireSignedManifest)

    fun loadInputWithOrigins(
        input: String,
        requireSignedManifest: Boolean = false,
        knownOrigins: List<String> = emptyList(),
    ): String {
        // This path has no verifier, so a caller flag or a signed marker in the query or fragment
        // makes it refuse the input. requiresSignedBootstrap can also throw on its own when the
        // link carries the marker but is not a valid HTTPS subscription link.
        if (requireSignedManifest || requiresSignedBootstrap(input.trim())) {
            throw SubscriptionImportException(
                "This subscription requires the verified subscription importer.",
            )
        }
        // requireSignedManifest is always false by this point, so the delegate takes the unsigned
        // companion-manifest route with its direct-link fallback.
        return loadInputWithOriginsAndDownloader(input, requireSignedManifest, knownOrigins, ::download)
    }

    /**
     * Multi-body entry point. It may return one body per manifest format, and
     * parseAccessProfileCandidates chooses among them.
     */
    fun loadInputCandidatesWithOrigins(
        input: String,
        requireSignedManifest: Boolean = false,
        knownOrigins: List<String> = emptyList(),
        manifestVerifier: SignedTransportManifestVerifier? = null,
        minimumManifestRevision: Int? = null,
        minimumManifestContentFloor: ManifestContentFloor? = null,
        clientMetadata: (String) -> String? = { null },
        recoveryNetwork: Network? = null,
        recoveryDeadlineMillis: Long? = null,
        checkCancellation: () -> Unit = {},
    ): List<String> {
        val trimmed = input.trim()
        // In recovery mode the trailing signed-marker fragment is removed before parsing, so
        // CanonicalSubscriptionLink.parse sees the link without it.
        val canonical = CanonicalSubscriptionLink.parse(
            if (recoveryNetwork != null) trimmed.removeSuffix("#svoboda_signed=1") else trimmed,
        )
        // A download bound to a recovery Network is allowed only for input that
        // CanonicalSubscriptionLink.parse accepts. Otherwise require throws
        // IllegalArgumentException, not SubscriptionImportException.
        require(recoveryNetwork == null || canonical != null) {
            "A route recovery download requires a first-party subscription."
        }
        val signedBootstrap = requiresSignedBootstrap(input.trim())
        // Signed handling turns on when the link is canonical, carries the marker, the caller asks
        // for it, or a minimum revision or content floor is given. In every one of these cases a
        // verifier is mandatory.
        val signed = canonical != null || signedBootstrap || requireSignedManifest ||
            minimumManifestRevision != null || minimumManifestContentFloor != null
        if (signed && manifestVerifier == null) {
            throw SubscriptionImportException("This app build cannot verify signed subscriptions.")
        }
        // Wraps the verifier as a validator. It checks the signature and the minimums, then
        // requires the envelope's format to match the format implied by the URL it came from
        // (.v2.json gives V2, .json gives V1). Finally it parses the payload nodes, so a verified
        // payload that cannot be parsed also fails. The parsed nodes are discarded.
        val verifier: ((String, ManifestFormat) -> Unit)? = manifestVerifier?.let { verifier ->
            { body: String, expectedFormat: ManifestFormat ->
                val verified = verifier.verify(body, minimumRevision = minimumManifestRevision, minimumContentFloor = minimumManifestContentFloor)
                if (verified.format != expectedFormat) {
                    throw SubscriptionImportException("A manifest URL returned the wrong signed format.")
                }
                transportManifestNodesFromJson(verified.payload)
            }
        }
        // Stays null without a recovery network, and BoundedManifestHttp.execute is then called
        // with a null client.
        val recoveryClient = recoveryNetwork?.let(BoundedManifestHttp::onNetwork)
        // Clips each request's timeout to the time left before recoveryDeadlineMillis on the
        // elapsedRealtime clock. With an 8000 ms timeout and 3000 ms left, the request gets 3000
        // ms; with 0 or less left, it throws SocketTimeoutException before any request. Without a
        // deadline the timeout passes through unchanged.
        val recoveryExecute = { request: ManifestHttpRequest, timeoutMillis: Long ->
            val remaining = recoveryDeadlineMillis?.minus(SystemClock.elapsedRealtime()) ?: timeoutMillis
            if (remaining <= 0) throw SocketTimeoutException("Early subscription refresh timed out.")
            BoundedManifestHttp.execute(request, minOf(timeoutMillis, remaining), clientMetadata(request.url), recoveryClient)
        }
        // The first-party origin plan applies only when a minimum revision is known and a verifier
        // exists. If forProfile returns null, control falls through to the canonical or generic
        // path.
        if (minimumManifestRevision != null && verifier != null) {
            FirstPartySignedOriginPlan.forProfile(input.trim(), knownOrigins)?.let { origins ->
                return FirstPartySignedOriginDownloader(
                    recoveryExecute,
                    checkCancellation = checkCancellation,
                ).download(
                    plan = origins,
                    savedV1Only = minimumManifestContentFloor != null &&
                        minimumManifestContentFloor.compactV2SHA256 == null,
                    verify = verifier,
                )
            }
        }
        // Canonical input always reaches this return, because canonical implies signed and signed
        // without a verifier has already thrown. A non-null recovery network therefore never gets
        // past here.
        if (canonical != null && verifier != null) {
            return CanonicalSignedDownload(recoveryExecute, checkCancellation).load(canonical, verifier)
        }
        // Only non-canonical input reaches the generic path. It downloads through
        // AdaptiveRangeDownloader over executeHttpRequest, with neither the recovery network nor
        // the deadline.
        return loadInputCandidatesWithOriginsAndDownloader(input, signed, knownOrigins, verifier) { url ->
            AdaptiveRangeDownloader({ request ->
                executeHttpRequest(request, clientMetadata(request.url))
            }).download(url)
        }
    }

    /**
     * Tries candidate URLs grouped by manifest format and keeps the first accepted body of each
     * group. The result can hold a V2 body and a V1 body together.
     */
    internal fun loadInputCandidatesWithOriginsAndDownloader(
        input: String,
        requireSignedManifest: Boolean = false,
        knownOrigins: List<String> = emptyList(),
        validator: ((String, ManifestFormat) -> Unit)? = null,
        downloader: (String) -> DownloadedBody,
    ): List<String> {
        val trimmed = input.trim()
        // Input that is not http(s), such as pasted link lines or base64, comes back as a single
        // body unchanged.
        if (!isHttpInput(trimmed)) return listOf(trimmed)
        val signedBootstrap = requiresSignedBootstrap(trimmed)
        val signed = requireSignedManifest || signedBootstrap
        // For signed input that names a /sub/m/<name>.json manifest directly, only that manifest
        // and its mirrors are tried, in the format its suffix implies.
        val direct = if (signed) directManifestFormat(trimmed) else null
        val groups = direct?.let { listOf(it to candidatesForManifest(trimmed, knownOrigins)) } ?: listOf(
            ManifestFormat.V2 to companionManifestV2Candidates(trimmed, knownOrigins),
            ManifestFormat.V1 to companionManifestCandidates(trimmed, knownOrigins),
        ).filter { it.second.isNotEmpty() }
        if (signed && groups.isEmpty()) {
            throw SubscriptionImportException("A signed subscription requires a subscription or manifest URL.")
        }

        // lastStatus and lastError describe the most recent attempt across all groups and shape
        // the final error message. An exception does not reset lastStatus.
        var lastStatus: Int? = null
        // A missing legacy manifest lets an unsigned subscription fall back to the direct link.
        var suppressMissingLegacyLookup = false
        var lastError: Throwable? = null
        val bodies = mutableListOf<String>()
        groups.forEach { (format, urls) ->
            var fallbackValidationFailure: Throwable? = null
            // The sequence is lazy, so firstOrNull stops downloading at the first candidate that
            // returns 200 and passes validation. Later mirrors are fetched only after earlier ones
            // fail.
            val body = urls.asSequence().mapIndexedNotNull { index, url ->
                val downloaded = runCatching { downloader(url) }
                // A download exception is recorded instead of thrown, so the next mirror is still
                // tried.
                downloaded.exceptionOrNull()?.let { lastError = it }
                downloaded.getOrNull()?.also { body ->
                    lastStatus = body.status
                    // Only the primary URL of the V1 group answering 404 or 410 allows the later
                    // fallback to the direct link. V2 statuses and mirror statuses never allow it.
                    if (body.status != 200 && index == 0 &&
                        format == ManifestFormat.V1 && body.status in setOf(404, 410)
                    ) {
                        suppressMissingLegacyLookup = true
                    }
                }?.takeIf { body ->
                    if (body.status != 200) return@takeIf false
                    // A validation failure rejects only this mirror. The error is kept and
                    // rethrown later only if no mirror in the group is accepted.
                    try { validator?.invoke(body.body, format) }
                    catch (error: Throwable) {
                        fallbackValidationFailure = error
                        lastError = error
                        return@takeIf false
                    }
                    true
                }?.body
            }.firstOrNull()
            // An accepted body ends this group, and the loop moves on to the next format.
            if (body != null) { bodies += body; return@forEach }
            // Fails the whole load even when an earlier group already produced a body.
            fallbackValidationFailure?.let { error ->
                throw SubscriptionImportException(
                    "Downloaded ${format.name.lowercase()} route list failed validation.",
                    error,
                )
            }
        }
        if (bodies.isNotEmpty()) return bodies
        if (groups.isNotEmpty()) {
            // For the fixed canonical hosts, a final 404 or 410 becomes CanonicalDownloadFailure:
            // Gone for 410, NotFound for anything else in the set.
            if (lastStatus in setOf(404, 410) && isCanonicalSvobodaSubscriptionUrl(trimmed)) {
                throw CanonicalDownloadFailure(
                    if (lastStatus == 410) CanonicalDownloadFailure.Problem.Gone
                    else CanonicalDownloadFailure.Problem.NotFound,
                )
            }
            // Falls back to the direct link only when the input is unsigned, the last status is
            // 404 or 410, and the primary V1 companion was reported missing. Otherwise the message
            // names the HTTP status, then the exception message, then a generic network failure.
            if (signed || lastStatus !in setOf(404, 410) || !suppressMissingLegacyLookup) {
                val failure = lastStatus?.let { "HTTP $it" } ?: lastError?.message ?: "network failure"
                throw SubscriptionImportException("Subscription download failed: $failure.")
            }
        }

        // Any exception from this final direct download propagates to the caller.
        val directBody = downloader(trimmed)
        if (directBody.status != 200) {
            throw SubscriptionImportException("Subscription download returned HTTP ${directBody.status}.")
        }
        return listOf(directBody.body)
    }

    /**
     * Test-facing variant of the single-body loader with no known origins.
     */
    internal fun loadInputWithDownloader(
        input: String,
        requireSignedManifest: Boolean = false,
        downloader: (String) -> DownloadedBody,
    ): String = loadInputWithOriginsAndDownloader(input, requireSignedManifest, emptyList(), downloader)

    /**
     * Single-body loader. Unlike the candidates variant, it never tries V2 companions and runs no
     * validator: the first 200 response wins.
     */
    internal fun loadInputWithOriginsAndDownloader(
        input: String,
        requireSignedManifest: Boolean = false,
        knownOrigins: List<String> = emptyList(),
        downloader: (String) -> DownloadedBody,
    ): String {
        val trimmed = input.trim()
        if (!isHttpInput(trimmed)) return trimmed
        val signedBootstrap = requiresSignedBootstrap(trimmed)
        // A signed direct manifest URL is tried as given; all other URLs go through their V1
        // companion manifest.
        val candidates = if ((signedBootstrap || requireSignedManifest) && directManifestFormat(trimmed) != null) {
            candidatesForManifest(trimmed, knownOrigins)
        } else {
            companionManifestCandidates(trimmed, knownOrigins)
        }
        val signedFallbackAllowed = !signedBootstrap && !requireSignedManifest
        if ((signedBootstrap || requireSignedManifest) && candidates.isEmpty()) {
            throw SubscriptionImportException("A signed subscription requires a subscription or manifest URL.")
        }

        var lastStatus: Int? = null
        var lastError: Throwable? = null
        // Candidates are tried in order. Exceptions are recorded and skipped, and a non-200 status
        // moves on to the next mirror.
        for (candidate in candidates) {
            val result = runCatching { downloader(candidate) }
            result.exceptionOrNull()?.let { lastError = it }
            val body = result.getOrNull() ?: continue
            lastStatus = body.status
            if (body.status == 200) return body.body
        }

        if (candidates.isNotEmpty()) {
            if (lastStatus in setOf(404, 410) && isCanonicalSvobodaSubscriptionUrl(trimmed)) {
                throw CanonicalDownloadFailure(
                    if (lastStatus == 410) CanonicalDownloadFailure.Problem.Gone
                    else CanonicalDownloadFailure.Problem.NotFound,
                )
            }
            // Fallback depends on whichever candidate answered last. For example, if the primary
            // answers 404 and the mirror throws, lastStatus stays 404, and unsigned input then
            // goes on to the direct link.
            if (lastStatus !in setOf(404, 410) || !signedFallbackAllowed) {
                val failure = lastStatus?.let { "HTTP $it" } ?: lastError?.message ?: "network failure"
                throw SubscriptionImportException("Subscription download failed: $failure.")
            }
        }

        val direct = downloader(trimmed)
        if (direct.status != 200) {
            throw SubscriptionImportException("Subscription download returned HTTP ${direct.status}.")
        }
        return direct.body
    }

    internal fun companionManifestUrl(input: String): String? = runCatching {
        val uri = URI(input)
        val path = uri.path ?: return null
        val match = Regex("""/sub/f/([^/]+)\.txt$""").find(path) ?: return null
        URI(
            uri.scheme,
            uri.userInfo,
            uri.host,
            uri.port,
            path.replaceRange(match.range, "/sub/m/${match.groupValues[1]}.json"),
            uri.query,
            uri.fragment,
        ).toString()
    }.getOrNull()

    /**
     * Same mapping as companionManifestUrl, except that the target ends in .v2.json; for example,
     * /sub/f/ab.txt becomes /sub/m/ab.v2.json.
     */
    internal fun companionManifestV2Url(input: String): String? = runCatching {
        val uri = URI(input)
        val path = uri.path ?: return null
        val match = Regex("""/sub/f/([^/]+)\.txt$""").find(path) ?: return null
        URI(
            uri.scheme,
            uri.userInfo,
            uri.host,
            uri.port,
            path.replaceRange(match.range, "/sub/m/${match.groupValues[1]}.v2.json"),
            uri.query,
            uri.fragment,
        ).toString()
    }.getOrNull()

    internal fun companionManifestCandidates(input: String, knownOrigins: List<String>): List<String> {
        val primary = companionManifestUrl(input) ?: return emptyList()
        return candidatesForManifest(primary, knownOrigins)
    }

    internal fun companionManifestV2Candidates(input: String, knownOrigins: List<String>): List<String> {
        val primary = companionManifestV2Url(input) ?: return emptyList()
        return candidatesForManifest(primary, knownOrigins)
    }

    /**
     * Returns the primary URL followed by one mirror per admitted known origin, with the primary's
     * path. The linked set keeps the order and skips an origin that repeats the primary or an
     * earlier entry.
     */
    private fun candidatesForManifest(primary: String, knownOrigins: List<String>): List<String> {
        val originalUri = URI(primary)
        // The scheme is part of the key and the port is not, so an http primary does not suppress
        // an https mirror on the same host.
        val primaryOrigin = "${originalUri.scheme.lowercase()}://${originalUri.host.lowercase()}"
        val origins = linkedSetOf(primaryOrigin)
        val candidates = mutableListOf(primary)
        knownOrigins.forEach { value ->
            val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return@forEach
            // Admits only a bare HTTPS origin: a host, no user info, the default port, an empty or
            // root path, and no query or fragment. A value with port 8443 or a path such as /api
            // is skipped silently, as is one that fails to parse.
            val origin = uri.scheme?.lowercase() == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.port in setOf(-1, 443) &&
                uri.rawPath in setOf(null, "", "/") &&
                uri.rawQuery == null &&
                uri.rawFragment == null
            if (origin) {
                if (!originHostnamePattern.matches(uri.host)) return@forEach
                val admittedOrigin = "https://${uri.host.lowercase()}"
                if (origins.add(admittedOrigin)) {
                    // The mirror keeps the primary's decoded path, which this URI constructor
                    // re-encodes, and drops the primary's query and fragment.
                    val candidate = URI("https", null, uri.host.lowercase(), -1, originalUri.path, null, null).toString()
                    candidates += candidate
                }
            }
        }
        return candidates
    }

    /**
     * Checks for https on the two fixed hosts. matches requires the whole path to be
     * /sub/f/<name>.txt, whereas the companion mapping also accepts a prefix before /sub/f/.
     */
    internal fun isCanonicalSvobodaSubscriptionUrl(input: String): Boolean = runCatching {
        val uri = URI(input)
        val host = uri.host?.lowercase() ?: return false
        uri.scheme.equals("https", ignoreCase = true) &&
            host in setOf("routes.example", "www.routes.example") &&
            Regex("""/sub/f/[^/]+\.txt$""").matches(uri.path.orEmpty())
    }.getOrDefault(false)

    /**
     * Returns true only for http(s) input whose query or fragment has the signed-marker key and
     * that is a valid HTTPS subscription link. Non-URL or unmarked input gives false, and marked
     * but invalid input throws.
     */
    internal fun requiresSignedBootstrap(input: String): Boolean {
        if (!isHttpInput(input)) return false
        // The query is the text between the first ? and #, and the fragment is everything after #.
        // Both are split on &, so the marker key counts in either place.
        val query = listOf(input.substringBefore('#').substringAfter('?', ""), input.substringAfter('#', ""))
            .flatMap { it.split('&') }
            .takeIf { it.isNotEmpty() }
            ?: return false
        val requested = query.any { item ->
            val key = item.substringBefore('=')
            // URLDecoder also turns + into a space and throws IllegalArgumentException on an
            // incomplete % escape.
            val result = runCatching { URLDecoder.decode(key, Charsets.UTF_8.name()) }
            // Malformed escapes are decoded one by one so the marker is still recognised.
            val decoded = result.getOrElse {
                // When whole-key decoding fails, each complete %XX is replaced by its character
                // and the rest of the key is left as written.
                Regex("%[0-9a-fA-F]{2}").replace(key) { match ->
                    match.value.substring(1).toInt(16).toChar().toString()
                }
            }
            // Normally the decoded key must equal the marker, ignoring case. After a decoding
            // failure, a key that merely contains the marker also counts, for example the marker
            // text followed by a lone %.
            decoded.equals("svoboda_signed", ignoreCase = true) ||
                (result.isFailure && decoded.contains("svoboda_signed", ignoreCase = true))
        }
        if (!requested) return false
        val uri = try { URI(input) } catch (error: Exception) {
            throw SubscriptionImportException("Invalid subscription URL.", error)
        }
        // Beyond https and a host, SubscriptionIdentity.fromUrl must accept the link, or the
        // import stops with an error.
        if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank() ||
            SubscriptionIdentity.fromUrl(input) == null
        ) throw SubscriptionImportException("Use a valid HTTPS Svoboda subscription link.")
        return true
    }

    private fun isHttpInput(input: String): Boolean =
        input.startsWith("http://", ignoreCase = true) ||
            input.startsWith("https://", ignoreCase = true)

    /**
     * Gives V2 for a path ending in .v2.json, V1 for any other /sub/m/<name>.json, and null
     * otherwise. The name may contain dots, so abc.v2.json matches with the name abc.v2.
     */
    private fun directManifestFormat(input: String): ManifestFormat? = runCatching {
        val path = URI(input).path.orEmpty()
        if (!Regex("""/sub/m/[^/]+\.json$""").containsMatchIn(path)) null
        else if (path.endsWith(".v2.json")) ManifestFormat.V2 else ManifestFormat.V1
    }.getOrNull()

    /**
     * HTTP status paired with the downloaded body decoded as text.
     */
    data class DownloadedBody(val status: Int, val body: String)

    /**
     * Default downloader for the single-body path; it sends no client metadata.
     */
    private fun download(url: String): DownloadedBody =
        AdaptiveRangeDownloader(::executeHttpRequest).download(url)

    /**
     * Performs one GET and returns its status, body and range-related headers. The finally block
     * always disconnects the connection.
     */
    private fun executeHttpRequest(
        request: ManifestHttpRequest,
        clientMetadata: String? = null,
    ): ManifestHttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        // The metadata header is sent only when SubscriptionClientMetadata.admits the URL;
        // otherwise the request behaves as if none was given.
        val metadata = clientMetadata?.takeIf { SubscriptionClientMetadata.admits(request.url) }
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // With client metadata, redirects are followed manually so the header is not forwarded.
            connection.instanceFollowRedirects = metadata == null
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            // Asks for an uncompressed body, so range offsets and the size cap count the actual
            // body bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "SvobodaAndroid/0.1")
            metadata?.let { connection.setRequestProperty("X-Svoboda-Client", it) }
            val rangeStart = request.rangeStart
            val rangeEnd = request.rangeEnd
            // Byte ranges are inclusive, so rangeStart 0 and rangeEnd 1023 request 1024 bytes. No
            // Range header is sent unless both ends are set.
            if (rangeStart != null && rangeEnd != null) {
                connection.setRequestProperty("Range", "bytes=$rangeStart-$rangeEnd")
                connection.setRequestProperty("Connection", "close")
                connection.setRequestProperty("Cache-Control", "no-cache")
            }
            // Under standard HTTP If-Range semantics, a server whose validator no longer matches
            // sends the full body instead of the range.
            request.ifRange?.let { connection.setRequestProperty("If-Range", it) }

            val status = connection.responseCode
            // With metadata present, a 300, 301, 302, 303, 307 or 308 response is followed by
            // hand. The Location is resolved against the current URL and followed only if it keeps
            // the same protocol. A missing or cross-protocol Location leaves the 3xx response,
            // with an empty body, as the result.
            if (metadata != null && status in setOf(
                    HttpURLConnection.HTTP_MULT_CHOICE,
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                val redirect = connection.getHeaderField("Location")?.let { location ->
                    runCatching { URL(connection.url, location) }.getOrNull()
                }
                if (redirect != null && redirect.protocol == connection.url.protocol) {
                    connection.disconnect()
                    // The retry omits clientMetadata, so the redirect target never sees the header
                    // and redirects on it are followed automatically.
                    return executeHttpRequest(request.copy(url = redirect.toExternalForm()))
                }
            }
            val body = if (status in 200..299) {
                // For a range request the cap is the range length: rangeStart 100 and rangeEnd 199
                // give 100 bytes. Without a range the 2 MiB cap applies.
                val maximumBytes = request.rangeStart?.let { start ->
                    ((request.rangeEnd ?: start) - start + 1).toInt()
                } ?: MAXIMUM_MANIFEST_BYTES
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    // Reads in 16 KiB chunks and checks the cap before each write, so the buffered
                    // body never grows past maximumBytes.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // Stop reading once the response exceeds the expected size.
                        if (output.size() + read > maximumBytes) {
                            throw IOException("The signed route list is unexpectedly large.")
                        }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } else {
                // A non-2xx response carries an empty body, while its status and headers are still
                // returned.
                ByteArray(0)
            }
            // The Content-Range, ETag, Last-Modified and Content-Encoding headers are passed on
            // for the range downloader to check and resume.
            return ManifestHttpResponse(
                status,
                body,
                connection.getHeaderField("Content-Range"),
                connection.getHeaderField("ETag"),
                connection.getHeaderField("Last-Modified"),
                connection.getHeaderField("Content-Encoding"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Decodes the body, trims each line and keeps the lines that parse as VLESS-Reality or
     * Hysteria2 nodes. Other lines are dropped silently, and an empty result is an error.
     */
    fun parse(body: String): List<ImportedVlessNode> {
        val nodes = decodeAccessBody(body)
            .lineSequence()
            .map { it.trim() }
            .mapNotNull(::parseSupportedLink)
            .toList()
        if (nodes.isEmpty()) throw SubscriptionImportException("No supported Svoboda routes were found.")
        return nodes
    }

    fun parseAccessProfile(
        body: String,
        manifestVerifier: SignedTransportManifestVerifier? = null,
        minimumManifestRevision: Int? = null,
        minimumManifestContentFloor: ManifestContentFloor? = null,
        requireSignedManifest: Boolean = false,
    ): ImportedAccessProfile {
        val decoded = decodeAccessBody(body)
        val signedExpected = requireSignedManifest ||
            minimumManifestRevision != null ||
            minimumManifestContentFloor != null
        // JSON is examined first. An unsigned transport manifest is always rejected, a signed
        // envelope must verify, and other JSON becomes an Adobovs profile unless a signature is
        // expected. Non-JSON link lists are likewise refused when a signature is expected.
        return when {
            decoded.looksLikeJson() -> when (decoded.jsonSchema()) {
                "svoboda.transport-manifest.v1" ->
                    throw SubscriptionImportException("Unsigned transport manifests are not accepted.")
                "svoboda.signed-envelope.v1" -> {
                    val verifier = manifestVerifier ?: throw SubscriptionImportException(
                        "This app build does not trust signed transport manifests yet.",
                    )
                    // Verification errors, including a failed revision or content-floor minimum,
                    // propagate unchanged.
                    val manifest = verifier.verify(
                        body = decoded,
                        minimumRevision = minimumManifestRevision,
                        minimumContentFloor = minimumManifestContentFloor,
                    )
                    ImportedAccessProfile.SvobodaRoutes(
                        transportManifestNodesFromJson(manifest.payload),
                        manifest.revision,
                        manifest.serviceClass,
                        manifest.subscriptionOrigins,
                        manifest.format,
                        manifest.contentFloor,
                    )
                }
                else -> if (signedExpected) {
                    throw SubscriptionImportException("This subscription requires a verified signed route list.")
                } else {
                    ImportedAccessProfile.Adobovs(adobovsProfileFromJson(decoded))
                }
            }
            signedExpected -> throw SubscriptionImportException("This subscription requires a verified signed route list.")
            else -> ImportedAccessProfile.SvobodaRoutes(parse(decoded))
        }
    }

    /**
     * Either every body is a signed envelope or there is exactly one body. Two unsigned bodies, or
     * a mix of signed and unsigned ones, are rejected.
     */
    fun parseAccessProfileCandidates(
        bodies: List<String>,
        manifestVerifier: SignedTransportManifestVerifier? = null,
        minimumManifestRevision: Int? = null,
        minimumManifestContentFloor: ManifestContentFloor? = null,
        requireSignedManifest: Boolean = false,
    ): ImportedAccessProfile {
        if (bodies.isEmpty()) throw SubscriptionImportException("No subscription response was available.")
        val decoded = bodies.map(::decodeAccessBody)
        // jsonSchema is null for non-JSON, so link-line bodies never count as signed.
        val signed = decoded.filter { it.jsonSchema() == "svoboda.signed-envelope.v1" }
        if (signed.isEmpty()) {
            if (decoded.size != 1) throw SubscriptionImportException("The subscription returned incompatible response formats.")
            return parseAccessProfile(
                decoded.single(),
                manifestVerifier,
                minimumManifestRevision,
                minimumManifestContentFloor,
                requireSignedManifest,
            )
        }
        if (signed.size != decoded.size) {
            throw SubscriptionImportException("The subscription mixed signed and unsigned route lists.")
        }
        val verifier = manifestVerifier ?: throw SubscriptionImportException(
            "This app build does not trust signed transport manifests yet.",
        )
        // Each envelope is verified and its payload parsed on its own, so one bad envelope fails
        // the import before SignedManifestResolver chooses the manifest to use.
        val manifest = SignedManifestResolver.resolve(signed.map { envelope ->
            verifier.verify(envelope, minimumRevision = minimumManifestRevision, minimumContentFloor = minimumManifestContentFloor)
                .also { transportManifestNodesFromJson(it.payload) }
        })
        return ImportedAccessProfile.SvobodaRoutes(
            transportManifestNodesFromJson(manifest.payload),
            manifest.revision,
            manifest.serviceClass,
            manifest.subscriptionOrigins,
            manifest.format,
            manifest.contentFloor,
        )
    }

    /**
     * Text that already contains a link or starts with { is returned as is. Otherwise the text is
     * treated as base64, and the decoded form is used only if it contains a link or looks like
     * JSON; if not, the trimmed original comes back.
     */
    private fun decodeAccessBody(body: String): String {
        val trimmed = body.trim()
        if (trimmed.containsSupportedLink() || trimmed.looksLikeJson()) {
            return trimmed
        }

        val collapsed = trimmed
            .replace("\n", "")
            .replace("\r", "")
            .replace(" ", "")
        // Padding brings the length up to a multiple of 4: a length of 10 gets (4 - 2) % 4 = 2
        // equals signs, and a length of 12 gets (4 - 0) % 4 = 0.
        val padding = (4 - collapsed.length % 4) % 4
        val padded = collapsed + "=".repeat(padding)
        return runCatching {
            // runCatching catches Base64.decode failing on malformed input, which then falls back
            // to the trimmed text.
            String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()?.takeIf { it.containsSupportedLink() || it.looksLikeJson() } ?: trimmed
    }

    /**
     * A scheme appearing anywhere in the text counts, not only at the start of a line.
     */
    private fun String.containsSupportedLink(): Boolean =
        contains("vless://") || contains("hysteria2://") || contains("hy2://")

    private fun String.looksLikeJson(): Boolean =
        trimStart().startsWith("{")

    /**
     * Gives null for invalid JSON and for a missing or blank schema field.
     */
    private fun String.jsonSchema(): String? = runCatching {
        JSONObject(this).optString("schema").takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Any exception here, such as an invalid URI or a malformed % escape, drops the line instead
     * of failing the whole list.
     */
    private fun parseSupportedLink(link: String): ImportedVlessNode? = runCatching {
        when (URI(link).scheme?.lowercase()) {
            "vless" -> parseVlessUri(URI(link))
            "hy2", "hysteria2" -> parseHysteria2Uri(URI(link))
            else -> null
        }
    }.getOrNull()

    /**
     * A node needs a user-info UUID, a host, a positive port, security=reality and a non-blank
     * pbk. Query keys are case-sensitive here, unlike in the Hysteria2 parser. Defaults: title and
     * sni fall back to the host, fp to chrome, and sid to an empty string.
     */
    private fun parseVlessUri(uri: URI): ImportedVlessNode? {
        if (uri.scheme?.lowercase() != "vless") return null
        val uuid = uri.rawUserInfo?.decode()?.takeIf { it.isNotBlank() } ?: return null
        val address = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port.takeIf { it > 0 } ?: return null
        val query = parseQuery(uri.rawQuery)
        if (query["security"] != "reality") return null
        val publicKey = query["pbk"]?.takeIf { it.isNotBlank() } ?: return null
        val title = uri.rawFragment?.decode()?.trim()?.takeIf { it.isNotBlank() } ?: address

        return ImportedVlessNode(
            id = importedNodeId(ImportedNodeTransport.VLESS, title, address, port),
            transport = ImportedNodeTransport.VLESS,
            title = title,
            server = address,
            port = port,
            uuid = uuid,
            flow = query["flow"]?.takeIf { it.isNotBlank() },
            serverName = query["sni"]?.takeIf { it.isNotBlank() } ?: address,
            publicKey = publicKey,
            shortId = query["sid"].orEmpty(),
            fingerprint = query["fp"]?.takeIf { it.isNotBlank() } ?: "chrome",
        )
    }

    private fun parseHysteria2Uri(uri: URI): ImportedVlessNode? {
        val scheme = uri.scheme?.lowercase()
        if (scheme != "hysteria2" && scheme != "hy2") return null
        // The password is the decoded, trimmed user info. Query keys are lowercased, so each
        // setting accepts any case and several alias spellings, and the first non-blank alias in
        // listed order wins.
        val password = uri.rawUserInfo?.decode()?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val address = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port.takeIf { it > 0 } ?: return null
        val query = parseQuery(uri.rawQuery).mapKeys { it.key.lowercase() }
        val serverName = query.firstNonBlank("sni", "peer", "servername", "server_name") ?: address
        val title = uri.rawFragment?.decode()?.trim()?.takeIf { it.isNotBlank() }
            ?: defaultHysteria2Title(address, serverName)
        val obfuscation = query.firstNonBlank("obfs", "obfs-type", "obfs_type")
        val obfuscationPassword = query.firstNonBlank("obfs-password", "obfspassword", "obfs_password")

        return ImportedVlessNode(
            id = importedNodeId(ImportedNodeTransport.HYSTERIA2, title, address, port),
            transport = ImportedNodeTransport.HYSTERIA2,
            title = title,
            server = address,
            port = port,
            uuid = null,
            flow = null,
            serverName = serverName,
            publicKey = null,
            shortId = "",
            fingerprint = "chrome",
            password = password,
            insecure = query.firstNonBlank("insecure", "allowinsecure", "allow_insecure").truthy(),
            alpn = query.firstNonBlank("alpn", "alpn_protocols").splitList(),
            obfsType = obfuscation,
            obfsPassword = obfuscationPassword,
            upMbps = query.firstNonBlank("upmbps", "up_mbps", "up")?.toIntOrNull(),
            downMbps = query.firstNonBlank("downmbps", "down_mbps", "down")?.toIntOrNull(),
        )
    }

    /**
     * Splits on & and decodes keys and values. A pair without = maps its key to an empty string,
     * and a repeated key keeps its last value.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        return rawQuery
            .split("&")
            .associate { pair ->
                val separatorIndex = pair.indexOf("=")
                if (separatorIndex == -1) {
                    pair.decode() to ""
                } else {
                    pair.substring(0, separatorIndex).decode() to pair.substring(separatorIndex + 1).decode()
                }
            }
    }

    /**
     * Also turns + into a space. A malformed escape throws, and parseSupportedLink's runCatching
     * turns that into a skipped line.
     */
    private fun String.decode(): String = URLDecoder.decode(this, Charsets.UTF_8.name())

    /**
     * Checks the keys in argument order and returns the first trimmed, non-blank value.
     */
    private fun Map<String, String>.firstNonBlank(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> this[key]?.trim()?.takeIf { it.isNotBlank() } }

    /**
     * The SNI's route code is preferred, then the host's. If neither has one, the title is the
     * host itself.
     */
    private fun defaultHysteria2Title(server: String, serverName: String): String {
        return routeCode(serverName)?.let(::defaultHysteria2Title)
            ?: routeCode(server)?.let(::defaultHysteria2Title)
            ?: server
    }

    private fun defaultHysteria2Title(routeCode: String): String =
        when (routeCode) {
            "RU" -> "Russia route"
            else -> "Svoboda-$routeCode-Hy2"
        }

    /**
     * Lowercases the text, splits it on any run of non-alphanumerics and returns the first listed
     * code that is a whole token. For example, de-ru-1.host gives the tokens de, ru, 1, host and
     * returns RU; a code embedded in a longer token does not count.
     */
    private fun routeCode(value: String): String? {
        val tokens = value.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        return listOf("ru", "kz", "ro", "ee", "in").firstOrNull { it in tokens }?.uppercase()
    }

    /**
     * A null input gives an empty list, and blank items are removed after trimming.
     */
    private fun String?.splitList(): List<String> =
        this?.split(',', ';')?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()

    /**
     * A null input gives false, because null is not in the set.
     */
    private fun String?.truthy(): Boolean =
        this?.trim()?.lowercase() in setOf("1", "true", "yes", "on")
}
