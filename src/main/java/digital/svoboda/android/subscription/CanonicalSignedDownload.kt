/*
 * Downloads the signed manifests for a canonical link's token, trying V2 then V1, and returns each
 * body that decodes as UTF-8 and passes the caller's verify callback. Failures map to
 * CanonicalDownloadFailure problems: some abort at once, others are remembered while the next
 * format is tried, and the remembered one is thrown only if no document was collected.
 * checkCancellation runs before each request and after each response or failure.
 */
package digital.svoboda.android.subscription

import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

internal class CanonicalSignedDownload(
    private val request: (ManifestHttpRequest, Long) -> ManifestHttpResponse,
    private val checkCancellation: () -> Unit = {},
) {
    fun load(source: String, verify: (String, ManifestFormat) -> Unit): List<String> {
        // Only the exact canonical string is accepted; an uppercase host or an explicit :443 makes
        // parse return a different string, so require throws.
        require(CanonicalSubscriptionLink.parse(source) == source)
        return loadOnce(CanonicalSubscriptionLink.token(source), verify)
    }

    // Tries the V2 manifest first, then the V1 manifest; each verified document is collected.
    private fun loadOnce(token: String, verify: (String, ManifestFormat) -> Unit): List<String> {
        val documents = mutableListOf<String>()
        // Problem to report if no document is collected; TimedOut replaces an earlier Unavailable,
        // but Unavailable never replaces an existing problem.
        var currentProblem: CanonicalDownloadFailure.Problem? = null

        for (format in listOf(ManifestFormat.V2, ManifestFormat.V1)) {
            // Both formats use the /sub/f/ link's token under /sub/m/, with only the suffix
            // differing.
            val suffix = if (format == ManifestFormat.V2) ".v2.json" else ".json"
            val response = try {
                checkCancellation()
                request(
                    ManifestHttpRequest("https://subscriptions.example/sub/m/$token$suffix"),
                    5000L,
                )
            } catch (error: IOException) {
                checkCancellation()
                // Inspect a bounded part of the cause chain.
                val chain = generateSequence<Throwable>(error) { it.cause }.take(12).toList()
                // A TLS or protocol error anywhere in the chain aborts both formats with
                // Unverified instead of trying V1.
                if (chain.any {
                        it is ProtocolException ||
                            it is SSLProtocolException ||
                            it is SSLPeerUnverifiedException ||
                            it is CertificateException ||
                            it is CertPathValidatorException
                    }
                ) throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Unverified)
                if (chain.any { it is SocketTimeoutException }) {
                    currentProblem = CanonicalDownloadFailure.Problem.TimedOut
                } else if (currentProblem == null) {
                    currentProblem = CanonicalDownloadFailure.Problem.Unavailable
                }
                // Other network errors only record a problem and move on to the next format.
                continue
            }
            checkCancellation()
            when (response.status) {
                200 -> {
                    val document = try {
                        // A decoder from newDecoder reports malformed bytes by throwing instead of
                        // substituting, so invalid UTF-8 becomes Unverified.
                        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(response.body)).toString()
                            .also { verify(it, format) }
                    } catch (error: Exception) {
                        // Any exception from decoding or verify is caught here, so cancellation is
                        // checked again before reporting Unverified.
                        checkCancellation()
                        throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Unverified)
                    }
                    documents += document
                }
                // A missing V2 is skipped so V1 is tried; a 404 on V1 throws NotFound even when V2
                // already produced a document.
                404 -> if (format == ManifestFormat.V1) {
                    throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.NotFound)
                }
                408, 504 -> currentProblem = CanonicalDownloadFailure.Problem.TimedOut
                410 -> throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Gone)
                // Rate limiting and server errors record Unavailable only when nothing is recorded
                // yet; any other status, redirects included, throws Unverified.
                429 -> if (currentProblem == null) currentProblem = CanonicalDownloadFailure.Problem.Unavailable
                in 500..599 -> if (currentProblem == null) currentProblem = CanonicalDownloadFailure.Problem.Unavailable
                else -> throw CanonicalDownloadFailure(CanonicalDownloadFailure.Problem.Unverified)
            }
        }

        // Example: V2 times out, giving TimedOut, then V1 returns 503, which leaves TimedOut in
        // place, so TimedOut is thrown; if V2 had succeeded, its document is returned instead.
        return documents.takeIf { it.isNotEmpty() }
            ?: throw CanonicalDownloadFailure(
                currentProblem ?: CanonicalDownloadFailure.Problem.NotFound,
            )
    }
}
