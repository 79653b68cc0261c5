/*
 * Measures whether traffic really flows through this app's own VPN network, using sockets, DNS
 * lookups and HTTPS requests bound to that network. check runs a raw TCP connect, an uncached DNS
 * lookup and an HTTPS or payload fetch in parallel under one time budget, and can also start a 64
 * KiB control download. These results merge into one TunnelHealth. If the native checks pass while
 * the control download is still running, the download keeps running on its executor, and the
 * returned value carries a finishTransferSample callback that later waits for it, cancels it and
 * classifies it. Interruption at any stage produces TunnelHealth.unavailable.
 */
package digital.svoboda.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Build
import android.os.SystemClock
import digital.svoboda.android.diagnostics.WireFailure
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Fetched by canReachHttps, with a random nonce query added on every call.
 */
internal const val TUNNEL_HEALTH_URL = "https://www.cloudflare.com/cdn-cgi/trace"

internal const val VPN_STARTUP_PAYLOAD_BYTES = 32 * 1024

/**
 * Control download endpoint; measureTransfer adds a bytes count and a nonce to the query.
 */
private const val CONTROL_DOWNLOAD_URL = "https://speed.cloudflare.com/__down"

internal fun tunnelHealthFailClosedOnInterrupt(check: () -> TunnelHealth): TunnelHealth =
    try {
        // An interrupt from any blocking step inside check, including the rethrow in check's
        // result mapping, lands here.
        check()
    } catch (_: InterruptedException) {
        // Restores the interrupt flag cleared by the exception, so callers further up still see
        // the interrupt, then fails closed.
        Thread.currentThread().interrupt()
        TunnelHealth.unavailable
    }

/** Checks connectivity of sockets routed on the owned Android VPN network. */
internal class AndroidTunnelHealthProbe(
    context: Context,
) {
    /**
     * Used by every network lookup below; nothing is cached between calls.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val applicationUid = context.applicationInfo.uid

    /** Measures control bytes only on API 30+ and only when requested. */
    fun check(
        measureInternetUnderlay: Boolean = false,
        measureControlBytes: Boolean = false,
        budgetMillis: Long = HEALTH_CHECK_BUDGET_MILLIS,
        requirePayload: Boolean = false,
    ): TunnelHealth {
        val network =
            ownedVpnNetwork()
                ?: return TunnelHealth.unavailable
        // Sampled before the checks and again after them, and only both true sets
        // internetUnderlayAbsent. An underlay that appears mid-check therefore does not count as
        // absent.
        val underlayAbsentAtStart = measureInternetUnderlay && hasNoInternetUnderlay()
        val control = AtomicReference(ControlProgress())
        val throughputBytes = AtomicInteger()
        val firstPayloadByte = AtomicReference<Long?>()
        // Budgets above 5000 ms are capped; a caller cannot extend the wait past
        // HEALTH_CHECK_BUDGET_MILLIS.
        val timeoutMillis = budgetMillis.coerceAtMost(HEALTH_CHECK_BUDGET_MILLIS)
        // The control download runs only on API 30+. Below that, a requested measurement leaves
        // ControlProgress empty, and withTransfer reports Unverified unless an earlier case
        // applies.
        val supportsControlBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val canMeasureControl =
            supportsControlBytes &&
                measureControlBytes
        val executor =
            Executors.newFixedThreadPool(
                if (canMeasureControl) 4 else 3,
            )
        val controlFuture =
            if (canMeasureControl) {
                // Started before invokeAll, so it overlaps the native checks and is not bound by
                // their timeout.
                executor.submit { measureTransfer(network, control) }
            } else {
                null
            }
        // Decides in finally whether a still-running control download may outlive this call.
        var leaveBackgroundWork = false
        try {
            val health =
                tunnelHealthFailClosedOnInterrupt {
                    val checks =
                        executor.invokeAll(
                            listOf(
                                Callable { canReachRawIp(network) },
                                Callable { canResolveUncachedName(network) },
                                Callable {
                                    // In payload mode the third check passes only when some source
                                    // reports a first byte; a source that samples without calling
                                    // progress still yields false.
                                    if (requirePayload) {
                                        val first =
                                            transferPayload(
                                                network = network,
                                                budgetMillis = timeoutMillis,
                                                progress = throughputBytes,
                                            )
                                        firstPayloadByte.set(first)
                                        first != null
                                    } else {
                                        canReachHttps(network)
                                    }
                                },
                            ),
                            timeoutMillis,
                            TimeUnit.MILLISECONDS,
                        ).map { future ->
                            if (future.isCancelled) {
                                false
                            } else {
                                try {
                                    future.get()
                                } catch (cause: InterruptedException) {
                                    // Rethrown so the fail-closed wrapper turns the whole check
                                    // into unavailable; any other failure, including
                                    // ExecutionException, just marks that check false.
                                    throw cause
                                } catch (_: Exception) {
                                    false
                                }
                            }
                        }
                    val nativeHealth =
                        TunnelHealth(
                            ipRouteAvailable = checks[0],
                            dnsAvailable = checks[1],
                            httpsAvailable = checks[2],
                            sampledOwnedNetwork = supportsControlBytes,
                            internetUnderlayAbsent =
                                underlayAbsentAtStart &&
                                    hasNoInternetUnderlay(),
                            readinessBytes = throughputBytes.get(),
                            firstVerifiedPayloadByteElapsedMs = if (checks[2]) firstPayloadByte.get() else null,
                        )
                    // Deferral happens only when the native checks are healthy and the control
                    // download started and has not finished; every other case classifies the
                    // transfer right away.
                    if (nativeHealth.isHealthy &&
                        controlFuture !=
                        null &&
                        !controlFuture.isDone
                    ) {
                        // Makes finally call shutdown instead of shutdownNow, so the control task
                        // is not interrupted and finishTransferSample can still collect it.
                        leaveBackgroundWork = true
                        nativeHealth.copy(
                            finishTransferSample = { wait ->
                                finishMeasuredTransfer(
                                    controlFuture = controlFuture,
                                    health = nativeHealth,
                                    control = control,
                                    wait = wait,
                                )
                            },
                        )
                    } else {
                        // Here the control progress is whatever was recorded so far: empty if no
                        // download ran, or final if it already finished.
                        nativeHealth.withTransfer(control.get(), measureControlBytes)
                    }
                }
            return health
        } finally {
            if (leaveBackgroundWork) {
                executor.shutdown()
            } else {
                // Interrupts the control download and any check still running when the result
                // needs no background work.
                executor.shutdownNow()
            }
        }
    }

    /**
     * Called through the finishTransferSample callback after check has returned; it can wait for
     * the control download, and it cancels that download every time it runs.
     */
    private fun finishMeasuredTransfer(
        controlFuture: Future<*>,
        health: TunnelHealth,
        control: AtomicReference<ControlProgress>,
        wait: Boolean,
    ): TunnelHealth {
        return try {
            var timedOut = false
            if (wait) {
                try {
                    // Waits at most CONTROL_TIMEOUT_MILLIS; the task's own outcome is read from
                    // control, not from the future.
                    controlFuture.get(CONTROL_TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                } catch (_: TimeoutException) {
                    timedOut = true
                } catch (_: ExecutionException) {
                    // The recorded progress is classified below.
                }
            }
            // Cancelling a task that has already finished has no effect; a running one is
            // interrupted, which stops measureTransfer's read loop.
            controlFuture.cancel(true)
            val measured = control.get()
            health.withTransfer(
                measured.copy(
                    failure = if (timedOut && !measured.complete && measured.failure == null) WireFailure.Timeout else measured.failure,
                ),
                true,
            )
        } catch (cause: Throwable) {
            controlFuture.cancel(true)
            throw cause
        }
    }

    /**
     * Merges control progress into a health value; the when picks the first matching failure in
     * priority order.
     */
    private fun TunnelHealth.withTransfer(
        measured: ControlProgress,
        requested: Boolean,
    ): TunnelHealth {
        val completedThroughput = measured.complete
        // The first-byte time is reported only for a complete 65536-byte transfer.
        val first = measured.firstByte.takeIf { completedThroughput }
        val failure =
            when {
                isOffline -> WireFailure.Offline
                measured.failure != null -> measured.failure
                !dnsAvailable -> WireFailure.Dns
                // Parsed as (requested && !completedThroughput) || !isHealthy. Example: healthy,
                // requested, 40000 of 65536 bytes with no recorded failure, so the result is
                // Unverified.
                requested && !completedThroughput || !isHealthy -> WireFailure.Unverified
                else -> null
            }
        return copy(
            controlBytes = measured.bytes,
            firstControlByteElapsedMs = first,
            diagnosticFailure = failure,
        )
    }

    internal fun ownedVpnNetwork(): Network? {
        // Returns the first match in allNetworks order when several VPN networks qualify.
        return connectivityManager.allNetworks.firstOrNull { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                        capabilities.ownerUid == applicationUid
                )
        }
    }

    /** Reports whether no physical network offers a validated or default-routed Internet path. */
    fun hasNoInternetUnderlay(): Boolean {
        return try {
            // With an empty network list, all() returns true, so no networks reads as no underlay.
            connectivityManager.allNetworks.all { network ->
                val capabilities =
                    connectivityManager.getNetworkCapabilities(network)
                        ?: return@all false
                // VPN networks and networks without INTERNET are ignored. An unvalidated Internet
                // network counts as absent only when its link properties exist and have no
                // interface name or no default route.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    ) ||
                    (
                        !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                        ) &&
                            connectivityManager
                                .getLinkProperties(network)
                                ?.let { properties ->
                                    properties.interfaceName == null || properties.routes.none(RouteInfo::isDefaultRoute)
                                } == true
                    )
            }
        } catch (_: Throwable) {
            // Any failure while querying reports that an underlay exists, so it is never wrongly
            // flagged as absent.
            false
        }
    }

    /** Reuses the process-wide path hint for an HTTPS check on the owned VPN network (API 30+). */
    fun hasHttpsResponse(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false
        }
        val network = ownedVpnNetwork() ?: return false
        // pathHint sits on the companion, so every probe instance in the process shares it, with a
        // 1500 ms timeout.
        return pathHint.check { canReachHttps(network, PATH_HINT_TIMEOUT_MILLIS) }
    }

    private fun canReachRawIp(network: Network): Boolean =
        try {
            // The socket comes from the network's factory, so the connect is routed on the VPN
            // network, not the default one; use closes it on every path.
            network.socketFactory.createSocket().use { socket ->
                socket.connect(InetSocketAddress(PROBE_ADDRESS, PROBE_PORT), CHECK_TIMEOUT_MILLIS)
                socket.isConnected
            }
        } catch (_: Throwable) {
            false
        }

    private fun canResolveUncachedName(network: Network): Boolean =
        try {
            // A 32-hex-character random label makes each lookup name new, so a resolver cache
            // cannot answer it and the query must travel the VPN's DNS path.
            val nonce = UUID.randomUUID().toString().replace("-", "")
            val host = "c$nonce.1-1-1-1.sslip.io"
            // Passes only if at least one resolved address equals PROBE_ADDRESS, the address the
            // fixed suffix in the name is expected to resolve to.
            network.getAllByName(host).any { address ->
                address.hostAddress == PROBE_ADDRESS
            }
        } catch (_: Throwable) {
            false
        }

    private fun canReachHttps(
        network: Network,
        timeoutMillis: Int = CHECK_TIMEOUT_MILLIS,
    ): Boolean =
        try {
            val url = URL("$TUNNEL_HEALTH_URL?nonce=${UUID.randomUUID()}")
            val connection = network.openConnection(url) as HttpsURLConnection
            try {
                // Redirects and caches are disabled, so only a direct 200 from the endpoint
                // counts.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                connection.requestMethod = "GET"
                if (connection.responseCode !=
                    HttpsURLConnection.HTTP_OK
                ) {
                    false
                } else {
                    // A 200 also needs at least one body byte, which proves data came back and not
                    // just headers.
                    connection.inputStream.use { it.read() != -1 }
                }
            } finally {
                // Runs even when responseCode or the read throws; the outer catch then turns the
                // exception into false.
                connection.disconnect()
            }
        } catch (_: Exception) {
            false
        }

    /** Tries each payload source in turn and returns the first-byte time of the first one that samples. */
    private fun transferPayload(
        network: Network,
        budgetMillis: Long,
        progress: AtomicInteger,
    ): Long? {
        // One deadline covers all sources. Example: with a 5000 ms budget, if the first two
        // sources each fail after their full 2000 ms cap, the third gets about 1000 ms.
        val deadline = SystemClock.elapsedRealtime() + budgetMillis
        for (source in TunnelPayloadSource.entries) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            // Stops early when the budget is spent or when invokeAll's timeout has interrupted
            // this thread.
            if (remaining <= 0L || Thread.currentThread().isInterrupted) {
                return null
            }
            val timeoutMillis = remaining.coerceAtMost(CONTROL_TIMEOUT_MILLIS.toLong()).toInt()
            var firstByte: Long? = null
            var connection: HttpsURLConnection? = null
            try {
                val url =
                    if (source == TunnelPayloadSource.Download) {
                        "${source.url}&nonce=${UUID.randomUUID()}"
                    } else {
                        source.url
                    }
                val opened =
                    network.openConnection(
                        URL(url),
                        Proxy.NO_PROXY,
                    ) as HttpsURLConnection
                connection = opened
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                // Asks for an unencoded body, so the byte counts passed to progress reflect raw
                // payload.
                connection.setRequestProperty("Accept-Encoding", "identity")
                source.requestRange?.let { connection.setRequestProperty("Range", it) }
                val sampled =
                    source.sample(
                        status = connection.responseCode,
                        contentRange = connection.getHeaderField("Content-Range"),
                        contentEncoding = connection.contentEncoding,
                        body = { opened.inputStream },
                        progress = { bytes ->
                            if (firstByte == null) firstByte = SystemClock.elapsedRealtime()
                            progress.updateAndGet { maxOf(it, bytes) }
                        },
                    )
                // A source that did not sample is skipped, and the loop tries the next one.
                if (!sampled) {
                    connection.disconnect()
                    continue
                }
                connection.disconnect()
                return firstByte
            } catch (_: Exception) {
                // A failed source is closed and the loop moves on; non-Exception throwables are
                // rethrown after closing.
                connection?.disconnect()
            } catch (cause: Throwable) {
                connection?.disconnect()
                throw cause
            }
        }
        return null
    }

    private fun measureTransfer(
        network: Network,
        progress: AtomicReference<ControlProgress>,
    ) {
        // A bytes value of 0 instead of null marks that the download started, even if it fails
        // before any data arrives.
        progress.set(ControlProgress(0))
        try {
            // Downloads a fixed 65536-byte control payload.
            val url = URL("$CONTROL_DOWNLOAD_URL?bytes=65536&nonce=${UUID.randomUUID()}")
            val connection =
                network.openConnection(
                    url,
                    Proxy.NO_PROXY,
                ) as HttpsURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = CONTROL_TIMEOUT_MILLIS
                connection.readTimeout = CONTROL_TIMEOUT_MILLIS
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.requestMethod = "GET"
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                    progress.set(
                        progress.get().copy(failure = WireFailure.Http),
                    )
                } else {
                    var bytes = 0
                    var firstByteElapsedMillis: Long? = null
                    val buffer = ByteArray(4096)
                    connection.inputStream.use { input ->
                        while (bytes < 65536 && !Thread.currentThread().isInterrupted) {
                            val read = input.read(buffer, 0, minOf(buffer.size, 65536 - bytes))
                            if (read <= 0) {
                                break
                            }
                            if (firstByteElapsedMillis ==
                                null
                            ) {
                                firstByteElapsedMillis = SystemClock.elapsedRealtime()
                            }
                            bytes += read
                            // Partial progress is published per chunk, so a deferred caller can
                            // read the bytes received so far even if the task is cancelled.
                            progress.set(ControlProgress(bytes, firstByteElapsedMillis, complete = false))
                        }
                        progress.set(
                            ControlProgress(
                                bytes,
                                firstByteElapsedMillis,
                                if (bytes < 65536) WireFailure.Unverified else null,
                                bytes == 65536,
                            ),
                        )
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (cause: Exception) {
            val failure =
                when (cause) {
                    is SocketTimeoutException -> {
                        WireFailure.Timeout
                    }

                    is SSLException -> {
                        WireFailure.Tls
                    }

                    is UnknownHostException -> {
                        WireFailure.Dns
                    }

                    is SocketException -> {
                        if (cause.message?.contains(
                                "reset",
                                ignoreCase = true,
                            ) == true
                        ) {
                            WireFailure.Reset
                        } else {
                            WireFailure.Io
                        }
                    }

                    else -> {
                        WireFailure.Io
                    }
                }
            // Keeps the bytes and first-byte time recorded before the exception, and replaces only
            // the failure and completion flag.
            progress.set(progress.get().copy(failure = failure, complete = false))
        }
    }

    /**
     * bytes is null when no control download ran and 0 once one started; complete is true only
     * after all 65536 bytes arrived.
     */
    private data class ControlProgress(
        val bytes: Int? = null,
        val firstByte: Long? = null,
        val failure: WireFailure? = null,
        val complete: Boolean = false,
    )

    private companion object {
        const val HEALTH_CHECK_BUDGET_MILLIS = 5_000L
        /**
         * Below the 5000 ms overall budget, so a connect or read timeout can expire before
         * invokeAll cancels the task.
         */
        const val CHECK_TIMEOUT_MILLIS = 4_000
        const val CONTROL_TIMEOUT_MILLIS = 2_000
        const val PROBE_ADDRESS = "1.1.1.1"
        const val PROBE_PORT = 443
        const val PATH_HINT_TIMEOUT_MILLIS = 1_500
        val pathHint = EstablishedPathHint(PATH_HINT_TIMEOUT_MILLIS.toLong())
    }
}
