/*
 * Performs a single bounded manifest GET over OkHttp. execute derives a per-call client from a
 * shared base that follows no redirects and does not retry, or from a caller-supplied client such
 * as one built by onNetwork. It adds accept, optional range and precondition headers, and reads a
 * 2xx body into memory only if it is unencoded and within the size cap. Status and the
 * Content-Range, ETag, Last-Modified and Content-Encoding headers go back to the caller, which
 * judges them.
 */
package digital.svoboda.android.subscription

import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cap of 2 MiB (2,097,152 bytes), checked against the declared length and again while the body
 * streams in.
 */
private const val MAXIMUM_BODY = 2 * 1024 * 1024

/**
 * True for a missing Content-Encoding or "identity" in any letter case; any other value counts as
 * encoded and is refused here and in the ranged download path.
 */
internal fun identity(coding: String?): Boolean = coding == null ||
    coding.equals("identity", ignoreCase = true)

/**
 * One manifest request with a hard time limit and a body capped at [MAXIMUM_BODY]. Redirects are
 * not followed, so the client metadata header never leaves the first-party origin.
 */
internal object BoundedManifestHttp {
    // Built once on first use; newBuilder derives clients that keep its settings, so clients from
    // onNetwork and execute also skip redirects and retries.
    private val base: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }

    /** A client whose sockets and name lookups go through [network]. */
    fun onNetwork(network: Network): OkHttpClient =
        base.newBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                // Lookups resolve on the same network as the sockets, so name resolution and
                // connections take the same route.
                override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
            })
            .build()

    fun execute(
        request: ManifestHttpRequest,
        timeoutMillis: Long,
        clientMetadata: String? = null,
        client: OkHttpClient? = null,
    ): ManifestHttpResponse {
        // callTimeout bounds the whole call, from connecting to reading the body, at
        // timeoutMillis.
        val call = (client ?: base).newBuilder()
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        val builder = Request.Builder()
            .url(request.url)
            .get()
            .header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
            .header("User-Agent", "SvobodaAndroid/0.1")
        // The metadata header is added only when admits accepts the URL; a null metadata string
        // adds nothing.
        clientMetadata?.takeIf { SubscriptionClientMetadata.admits(request.url) }
            ?.let { builder.header(SubscriptionClientMetadata.HEADER, it) }
        val rangeStart = request.rangeStart
        val rangeEnd = request.rangeEnd
        // Range is sent only when both ends are set; for example, start 2048 and end 4095 give
        // "bytes=2048-4095".
        if (rangeStart != null && rangeEnd != null) {
            builder.header("Range", "bytes=$rangeStart-$rangeEnd")
        }
        request.ifRange?.let { builder.header("If-Range", it) }
        request.ifMatchEtag?.let { builder.header("If-Match", it) }
        call.newCall(builder.build()).execute().use { response ->
            val encoding = response.header("Content-Encoding")
            // Only success codes, including 206, have their body read; any other status returns an
            // empty array.
            val body = if (response.code in 200..299) {
                if (!identity(encoding)) throw IOException("The manifest response is encoded.")
                // contentLength is -1 when the length is unknown, so the streamed check below
                // still guards that case.
                val declared = response.body?.contentLength() ?: -1L
                if (declared > MAXIMUM_BODY) throw IOException("The manifest response is too large.")
                val output = ByteArrayOutputStream()
                response.body?.byteStream()?.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // The check runs before writing, so a body of exactly MAXIMUM_BODY bytes
                        // passes and one more byte throws.
                        if (output.size() + read > MAXIMUM_BODY) {
                            throw IOException("The manifest response is too large.")
                        }
                        output.write(buffer, 0, read)
                    }
                }
                output.toByteArray()
            } else {
                ByteArray(0)
            }
            // Returning inside use closes the response once the body is copied.
            return ManifestHttpResponse(
                response.code,
                body,
                response.header("Content-Range"),
                response.header("ETag"),
                response.header("Last-Modified"),
                encoding,
            )
        }
    }
}
