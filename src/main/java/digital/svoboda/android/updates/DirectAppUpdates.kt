package digital.svoboda.android.updates

import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks only the fixed HTTPS release catalog. The catalog must describe the
 * build of the fixed APK path exactly and strictly increase the installed build.
 */
object DirectAppUpdates {
    /**
     * Six hours is 21,600,000 ms.
     */
    const val AUTOMATIC_CHECK_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
    const val APK_URL = "https://releases.example/files/svoboda-android.apk"
    private const val CATALOG_URL =
        "https://releases.example/files/svoboda-direct-release-catalog.json"
    private const val CATALOG_SCHEMA = "svoboda.direct-download-catalog.v1"
    private const val APK_PATH = "files/svoboda-android.apk"
    private const val ORIGIN = "https://releases.example"
    private const val MAX_CATALOG_BYTES = 64 * 1024L

    // Redirects are not followed, so the catalog is only ever read from the fixed host.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Null means unknown (non-200 response, oversized or malformed catalog, I/O failure), while
     * false means no newer build.
     */
    suspend fun isAvailable(installedBuild: Int, network: Network?): Boolean? =
        withContext(Dispatchers.IO) {
            val httpClient = if (network == null) {
                client
            } else {
                client.newBuilder()
                    // Bind both sockets and name resolution to the given network.
                    .socketFactory(network.socketFactory)
                    .dns(object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> =
                            network.getAllByName(hostname).toList()
                    })
                    .build()
            }

            val request = Request.Builder()
                .url(CATALOG_URL)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
            try {
                httpClient.newCall(request).execute().use { response ->
                    if (response.code != HttpURLConnection.HTTP_OK) return@withContext null
                    val body = response.body?.source() ?: return@withContext null
                    // True once more than 64 KiB is buffered, so an oversized catalog yields null
                    // without being read in full.
                    if (body.request(MAX_CATALOG_BYTES + 1)) return@withContext null
                    newerReleaseStatus(body.readUtf8(), installedBuild)
                }
            } catch (_: IOException) {
                null
            }
        }

    /**
     * Returns whether the catalog names a build newer than [installedBuild] for
     * the fixed APK path, or null for catalogs with an unknown or missing schema,
     * product, string build or matching APK artifact.
     */
    internal fun newerReleaseStatus(body: String, installedBuild: Int): Boolean? {
        val root = try {
            JSONObject(body)
        } catch (_: JSONException) {
            return null
        }
        if (root.optString("schema") != CATALOG_SCHEMA) return null
        val channel = root.optJSONObject("channels")
            ?.optJSONObject("android-direct") ?: return null
        if (channel.optString("product") != "svoboda-android") return null
        // A build given as a JSON number is rejected, and only a string is accepted.
        val buildText = channel.opt("build") as? String ?: return null
        // Only canonical positive decimals pass, so "007", "+7" and "0" are rejected by the
        // round-trip or sign check.
        val build = buildText.toIntOrNull()
            ?.takeIf { it > 0 && it.toString() == buildText } ?: return null
        val artifacts = channel.optJSONArray("artifacts") ?: return null
        for (index in 0 until artifacts.length()) {
            val artifact = artifacts.optJSONObject(index) ?: continue
            if (artifact.optString("role") == "apk" &&
                artifact.optString("path") == APK_PATH
            ) {
                // The first artifact matching both role and path decides, and an equal build
                // reports false.
                return build > installedBuild
            }
        }
        return null
    }
}
