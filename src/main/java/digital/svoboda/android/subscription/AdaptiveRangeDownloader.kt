/*
 * Fetches a body in one request and, only if that request throws an IOException, fetches it again
 * as consecutive byte ranges. download decodes the body only for HTTP 200. The fallback,
 * downloadRanges, calls downloadPart once per slice and retries each slice with a short sleep,
 * halving the slice size after repeated failures. The first part fixes the total length and a
 * validator (a strong ETag, else Last-Modified). Every later part must match the total and the
 * validator, and the validator is also passed as the ifRange argument. If both attempts fail, the
 * errors are combined into one SubscriptionImportException.
 */
package digital.svoboda.android.subscription

import java.io.ByteArrayOutputStream
import java.io.IOException

internal class AdaptiveRangeDownloader(
  private val request: (ManifestHttpRequest) -> ManifestHttpResponse,
  private val sleep: (Long) -> Unit = { delay -> Thread.sleep(delay) },
) {
    // Only IOException from the full request triggers the ranged fallback, and any other exception
    // propagates unchanged. A fallback result is always reported as status 200.
    fun download(url: String): SubscriptionImportParser.DownloadedBody =
        try {
            val response = request(ManifestHttpRequest(url))
            SubscriptionImportParser.DownloadedBody(
                status = response.status,
                body = if (response.status == 200) response.body.decodeToString() else "",
            )
        } catch (fullFailure: IOException) {
            try {
                SubscriptionImportParser.DownloadedBody(200, downloadRanges(url).decodeToString())
            } catch (rangeFailure: IOException) {
                // Attaches the full-download failure to the ranged one, so both causes reach the
                // caller.
                rangeFailure.addSuppressed(fullFailure)
                throw SubscriptionImportException("The signed route list could not be downloaded reliably.", rangeFailure)
            }
        }

    private fun downloadRanges(url: String): ByteArray {
        val output = ByteArrayOutputStream()
        var rangeBytes = INITIAL_RANGE_BYTES
        var offset = 0L
        // total stays null until the first part arrives, so the first request's upper bound is
        // capped only by the slice size, for example 0 to 1023.
        var total: Long? = null
        var validator: String? = null
        while (total == null || offset < total) {
            var part: RangePart? = null
            var failureCount = 0
            // failureCount counts every failed attempt at this slice. consecutiveFailures resets
            // after each halving, so the slice shrinks on every second failure: from 1024 to 512
            // after two failures and to 256 after four. The fifth failure throws.
            var consecutiveFailures = 0
            while (part == null) {
                // For example, offset 2048, slice 1024 and total 2500 give an upper bound of
                // min(3071, 2499) = 2499.
                val upper = minOf(
                    offset + rangeBytes - 1L,
                    total?.minus(1L) ?: Long.MAX_VALUE,
                )
                try {
                    part = downloadPart(url, offset, upper, validator)
                } catch (failure: IOException) {
                    failureCount += 1
                    consecutiveFailures += 1
                    if (failureCount >= MAXIMUM_PART_ATTEMPTS) throw failure
                    if (consecutiveFailures >= 2 && rangeBytes > MINIMUM_RANGE_BYTES) {
                        rangeBytes = maxOf(MINIMUM_RANGE_BYTES, rangeBytes / 2)
                        consecutiveFailures = 0
                    }
                    // Sleeps 1 s after the first failure and 2 s after each later one.
                    sleep(minOf(failureCount, 2) * 1000L)
                }
            }
            if (total == null) {
                total = part.total
                validator = part.validator
            } else {
                // Validators are compared only when both sides have one, so a part whose response
                // has no validator is accepted.
                if (part.total != total || (validator != null && part.validator != null && validator != part.validator)) {
                    throw IOException("The signed route list changed during ranged download.")
                }
            }
            output.write(part.body)
            // The next offset follows the end the server reported, which downloadPart has already
            // checked against the requested bound.
            offset = part.end + 1L
        }
        // The byte count must equal the advertised total exactly.
        if (output.size().toLong() != total) throw IOException("The ranged signed route list is incomplete.")
        return output.toByteArray()
    }

    private fun downloadPart(
        url: String,
        start: Long,
        end: Long,
        ifRange: String?,
    ): RangePart {
        val response = request(ManifestHttpRequest(url, start, end, ifRange))
        // Only 206 is accepted, so a server that ignores the Range header and sends 200 makes the
        // part fail.
        if (response.status != 206) throw IOException("Ranged signed route list returned HTTP ${response.status}.")
        val encoding = response.contentEncoding
        // Any content coding other than identity is rejected, because the part's bytes could not
        // be placed by raw offsets.
        if (!encoding.isNullOrBlank() && !encoding.equals("identity", ignoreCase = true)) {
            throw IOException("Ranged signed route list returned a transformed representation.")
        }
        val match = CONTENT_RANGE.matchEntire(response.contentRange.orEmpty())
            ?: throw IOException("Ranged signed route list returned no valid Content-Range.")
        val actualStart = match.groupValues[1].toLong()
        val actualEnd = match.groupValues[2].toLong()
        val actualTotal = match.groupValues[3].toLong()
        // Clips the requested end to the last byte. A request for 0-1023 of a 600-byte list must
        // answer "bytes 0-599/600".
        val expectedEnd = minOf(end, actualTotal - 1L)
        // A total of zero or above 256 KiB is rejected. This cap also keeps the part length within
        // Int range for the size check below.
        if (actualStart != start || actualEnd != expectedEnd || actualTotal <= 0L || actualTotal > MAXIMUM_RANGED_BYTES) {
            throw IOException("Ranged signed route list returned an invalid Content-Range.")
        }
        if (response.body.size != (actualEnd - actualStart + 1L).toInt()) {
            throw IOException("Ranged signed route list returned an incomplete part.")
        }
        return RangePart(response.body, actualEnd, actualTotal, response.responseValidator())
    }

    private data class RangePart(
        val body: ByteArray,
        val end: Long,
        val total: Long,
        val validator: String?,
    )

    // A weak ETag (prefixed W/) is skipped in favour of Last-Modified, since weak validators
    // cannot be used for If-Range.
    private fun ManifestHttpResponse.responseValidator(): String? =
        etag?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("W/") }
            ?: lastModified?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val INITIAL_RANGE_BYTES = 1024L
        const val MINIMUM_RANGE_BYTES = 256L
        const val MAXIMUM_PART_ATTEMPTS = 5
        const val MAXIMUM_RANGED_BYTES = 256L * 1024L
        val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+)""", RegexOption.IGNORE_CASE)
    }
}
