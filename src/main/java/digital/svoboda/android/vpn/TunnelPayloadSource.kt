/*
 * Fetches a fixed 32 KiB sample from a known endpoint and reports whether exactly that many bytes
 * arrived. Response headers are checked before the body is opened. Progress is reported as a
 * running total after each read.
 */
package digital.svoboda.android.vpn

import java.io.IOException
import java.io.InputStream
import kotlin.io.use

private const val SAMPLE_BYTES = 32 * 1024

/** Known payload endpoints, each sampled for exactly [SAMPLE_BYTES] bytes. */
enum class TunnelPayloadSource(
    val url: String,
    private val expectedStatus: Int,
    val requestRange: String? = null,
) {
    Download(
        url = "https://speed.cloudflare.com/__down?bytes=$SAMPLE_BYTES",
        expectedStatus = 200,
    ),
    Archive(
        url = "https://vpn-vendor.example/files/client-android.apk",
        expectedStatus = 206,
        requestRange = "bytes=0-${SAMPLE_BYTES - 1}",
    ),
    ;

    @Throws(IOException::class)
    fun sample(
        status: Int,
        contentRange: String?,
        contentEncoding: String?,
        body: () -> InputStream,
        progress: (Int) -> Unit,
    ): Boolean {
        // A missing encoding header passes, since the null check yields null rather than false.
        if (
            status != expectedStatus ||
            contentEncoding?.equals("identity", ignoreCase = true) == false
        ) {
            return false
        }
        // Ranged sources must get back a range that starts at byte 0 and ends at SAMPLE_BYTES - 1.
        if (requestRange != null && contentRange?.startsWith("bytes 0-${SAMPLE_BYTES - 1}/") != true) {
            return false
        }
        val buffer = ByteArray(4096)
        var total = 0
        // Each read is capped to the bytes still needed, so the total never exceeds SAMPLE_BYTES.
        // The loop stops on a full sample, on thread interrupt, or when read returns 0 or -1.
        body().use { input ->
            while (
                total < SAMPLE_BYTES &&
                !Thread.currentThread().isInterrupted &&
                input.read(buffer, 0, minOf(buffer.size, SAMPLE_BYTES - total))
                    .takeIf { it > 0 }
                    ?.also {
                        total += it
                        progress(total)
                    } != null
            ) {
                // Reading is the bounded and interruptible control operation.
            }
        }
        // A short body, for example 20000 bytes, gives false.
        return total == SAMPLE_BYTES
    }
}
