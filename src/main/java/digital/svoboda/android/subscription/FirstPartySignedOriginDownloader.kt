/*
 * Downloads the signed V2 and V1 manifests from a primary and a reserve origin and hands each
 * decoded text to a caller-supplied verifier. For each format, a 10-second deadline covers three
 * tries in turn: a full GET to the primary, a full GET to the reserve, then a ranged reassembly
 * from the primary. attempt gates every request against the deadline, cancellation and
 * transport-verification errors. The plain timedOut field is reset at the start of each download
 * and written by full, ranges and attempt. It is read only at the end, to choose TimedOut over
 * Unavailable.
 */
package digital.svoboda.android.subscription

import digital.svoboda.android.subscription.CanonicalDownloadFailure.Problem
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

/**
 * request gets the query and a per-call timeout in milliseconds; the default clock uses nanoTime,
 * so wall-clock changes do not move deadlines; checkCancellation may throw to abort between
 * requests.
 */
class FirstPartySignedOriginDownloader(
    private val request: (ManifestHttpRequest, Long) -> ManifestHttpResponse,
    private val monotonicMillis: () -> Long =
        { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
    private val checkCancellation: () -> Unit = {},
) {
    private var timedOut: Boolean = false

    /**
     * When [savedV1Only] is set, a not-found refusal of the v2 manifest skips that
     * format instead of failing the download. Request failures, budget exhaustion,
     * transport violations, and gone responses never enable this skip.
     */
    fun download(
        plan: FirstPartySignedOriginPlan.PairOfOrigins,
        savedV1Only: Boolean,
        verify: (String, ManifestFormat) -> Unit,
    ): List<String> {
        // Reset so a timeout seen by an earlier call cannot change this call's failure kind.
        timedOut = false
        val verified = buildList {
            // V2 is tried before V1, so the result holds at most two texts, in that order.
            for (format in listOf(ManifestFormat.V2, ManifestFormat.V1)) {
                val primaryUrl = plan.source + plan.path(format)
                val reserveUrl = plan.reserve + plan.path(format)
                // Each format gets its own budget, so time spent on V2 does not shorten V1.
                val deadline = monotonicMillis() + FORMAT_BUDGET_MS
                val body = try {
                    // full returns null for retryable outcomes, so the reserve is tried; a 404 or
                    // 410 from the primary throws, and the reserve is not tried.
                    val first = full(primaryUrl, deadline)
                        ?: full(reserveUrl, deadline)
                    // Ranged fallback asks only the primary; if it also yields nothing, the format
                    // is skipped by continue rather than failing the download.
                    first?.body ?: ranges(primaryUrl, deadline) ?: continue
                } catch (refused: CanonicalDownloadFailure) {
                    if (savedV1Only && format == ManifestFormat.V2 &&
                        refused.problem == Problem.NotFound
                    ) {
                        continue
                    }
                    throw refused
                }
                // A throw from verify, or malformed UTF-8, propagates and stops the remaining
                // formats.
                add(verified(body = body, format = format, verify = verify))
            }
        }
        // For example, V2 skipped as not found with savedV1Only and every V1 try answered 503
        // gives Unavailable, or TimedOut if any step hit a timeout.
        if (verified.isEmpty()) {
            throw CanonicalDownloadFailure(
                if (timedOut) Problem.TimedOut else Problem.Unavailable,
            )
        }
        return verified
    }

    fun download(
        plan: FirstPartySignedOriginPlan.PairOfOrigins,
        verify: (String, ManifestFormat) -> Unit,
    ): List<String> = download(
        plan = plan,
        savedV1Only = false,
        verify = verify,
    )

    // 200 returns the response; 404 or 410 throws; timeout and overload statuses return null so
    // the next source is tried; any other status, such as 206 or 304, aborts the import.
    private fun full(url: String, deadline: Long): ManifestHttpResponse? {
        val response = attempt(
            ManifestHttpRequest(
                url = url,
            ),
            deadline = deadline,
        ) ?: return null
        return when (response.status) {
            200 -> response
            404, 410 -> refuseAbsent(response.status)
            408, 504 -> {
                timedOut = true
                null
            }
            429, in 500..599 -> null
            else -> throw SubscriptionImportException(
                "The subscription server refused a verified download.",
            )
        }
    }

    // Rebuilds the body from at most 64 parts of 2048 bytes, 131,072 bytes in all. The first
    // part's strong ETag is sent as If-Match afterwards, so a file change midway answers 412 and
    // abandons this path.
    private fun ranges(url: String, deadline: Long): ByteArray? {
        val body = ByteArrayOutputStream()
        var total: Long? = null
        var tag: String? = null
        repeat(MAXIMUM_PARTS) {
            val start = body.size().toLong()
            // For example, with total 5000 learned from the first part, the third request starts
            // at 4096 and asks up to min(6143, 4999) = 4999.
            val requestedEnd = minOf(
                start + RANGE_BYTES - 1L,
                (total?.minus(1L)) ?: Long.MAX_VALUE,
            )
            val response = attempt(
                ManifestHttpRequest(
                    url = url,
                    rangeStart = start,
                    rangeEnd = requestedEnd,
                    ifMatchEtag = tag,
                ),
                deadline = deadline,
            ) ?: return null

            // 200 means the range was ignored, 412 a changed file and 416 an unsatisfiable range;
            // these and overload statuses end only this path.
            when (response.status) {
                206 -> Unit
                404, 410 -> refuseAbsent(response.status)
                408, 504 -> {
                    timedOut = true
                    return null
                }
                200, 412, 416, 429, in 500..599 -> return null
                else -> throw SubscriptionImportException(
                    "The subscription server refused a verified download.",
                )
            }
            if (!identity(response.contentEncoding)) return null
            val range = response.contentRange ?: return null
            val match = CONTENT_RANGE.matchEntire(range) ?: return null
            val first = match.groupValues[1].toLongOrNull() ?: return null
            val end = match.groupValues[2].toLongOrNull() ?: return null
            val fileLength = match.groupValues[3].toLongOrNull() ?: return null
            val version = response.etag ?: return null
            if (!STRONG_ETAG.matches(version)) return null
            val part = response.body
            // The part must start where the buffer ends, end where requested or at the last byte,
            // carry the announced size, and match the length and ETag of earlier parts; any
            // mismatch drops everything gathered.
            if (fileLength !in 1..RANGE_BYTES * MAXIMUM_PARTS ||
                first != start ||
                end < first ||
                end != minOf(requestedEnd, fileLength - 1L) ||
                part.size.toLong() != end - first + 1L ||
                (total != null && (fileLength != total || version != tag))
            ) return null

            total = fileLength
            tag = version
            body.write(part)
            // For example, total 5000 is complete after parts of 2048, 2048 and 904 bytes.
            if (body.size().toLong() == total) return body.toByteArray()
        }
        return null
    }

    // 410 becomes Gone; the only other caller status, 404, becomes NotFound.
    private fun refuseAbsent(status: Int): Nothing = throw CanonicalDownloadFailure(
        if (status == 410) Problem.Gone else Problem.NotFound,
    )

    // Returns null when the deadline passes or an ordinary I/O error occurs; throws on
    // cancellation and on certificate or protocol errors.
    private fun attempt(
        query: ManifestHttpRequest,
        deadline: Long,
    ): ManifestHttpResponse? {
        checkInterrupted()
        // For example, 2500 ms left gives a request timeout of min(2500, 4000) = 2500.
        val remaining = deadline - monotonicMillis()
        if (remaining <= 0) {
            timedOut = true
            return null
        }
        val response = try {
            request(query, minOf(remaining, REQUEST_BUDGET_MS))
        } catch (failure: IOException) {
            checkInterrupted()
            // At most 12 causes are walked, which bounds the loop even if a cause chain cycles.
            val causes = generateSequence<Throwable>(failure) { it.cause }.take(12).toList()
            if (causes.any { it is SocketTimeoutException }) timedOut = true
            // Certificate, peer-verification and protocol errors abort the import. A bare
            // SSLException does too, unless a socket, timeout or EOF error in the chain marks a
            // dropped connection, which returns null instead.
            if (causes.any { broken ->
                    broken is SSLPeerUnverifiedException ||
                        broken is CertificateException ||
                        broken is CertPathValidatorException ||
                        broken is SSLProtocolException ||
                        broken is ProtocolException
                } || (causes.any { it is SSLException } && causes.none { broken ->
                    broken is SocketException ||
                        broken is SocketTimeoutException ||
                        broken is EOFException
                })
            ) {
                throw SubscriptionImportException(
                    "The signed subscription transport could not be verified.",
                )
            }
            return null
        }
        checkInterrupted()
        // A response that arrives at or after the deadline is discarded and counted as a timeout.
        if (monotonicMillis() >= deadline) {
            timedOut = true
            return null
        }
        return response
    }

    private fun verified(
        body: ByteArray,
        format: ManifestFormat,
        verify: (String, ManifestFormat) -> Unit,
    ): String {
        // Same 2 MiB cap as the HTTP layer; an empty 200 body fails the import instead of skipping
        // the format.
        if (body.isEmpty() || body.size > 2 * 1024 * 1024) {
            throw SubscriptionImportException("Invalid signed subscription size.")
        }
        // A strict decoder rejects malformed UTF-8 instead of replacing it.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString()
        // verify rejects by throwing; the text is returned only if it returns normally.
        verify(text, format)
        return text
    }

    private fun checkInterrupted() {
        checkCancellation()
        // isInterrupted leaves the interrupt flag set while CancellationException unwinds.
        if (Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private companion object {
        val CONTENT_RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)", RegexOption.IGNORE_CASE)
        /**
         * Only quoted tags without a W/ prefix match, so weak ETags fail ranged reassembly.
         */
        val STRONG_ETAG = Regex("\"[\\x21\\x23-\\x7E]*\"")
        const val FORMAT_BUDGET_MS = 10_000L
        const val MAXIMUM_PARTS = 64
        const val RANGE_BYTES = 2048L
        const val REQUEST_BUDGET_MS = 4000L
    }
}
