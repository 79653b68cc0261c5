/*
 * Keeps at most one process-wide diagnostics pilot, on Android 10 and later, tied to a report
 * profile that matches the subscription's current access digest. Both entry points take the
 * object's lock and call maintain, which keeps, replaces or clears the active pilot. A single
 * network witness is registered once and shared by the transport, the network capture, the path
 * evidence and the report sink. Consent is read from private preferences when a pilot is built and
 * written back through saveConsent.
 */
package digital.svoboda.android.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import digital.svoboda.android.BuildConfig
import digital.svoboda.android.subscription.SubscriptionStore

internal object VariantDiagnosticLab {
    private const val CONSENT_KEY = "access_report_consent_v1"
    private const val AUTOMATIC_CONSENT_KEY = "access_report_automatic_consent_v3"
    private const val JOURNEY_CONSENT_KEY = "access_journey_automatic_consent_v1"
    private val distribution = PilotDistribution.AndroidDirect
    /**
     * Set only after the process pilot installs; non-null means this object owns a live pilot and
     * its transport.
     */
    private var active: Active? = null
    /**
     * Built and registered once, then reused by every later rebuild; clear leaves it registered.
     */
    private var path: PhysicalReportPath? = null

    @Synchronized
    fun install(context: Context) {
        if (!supported()) return
        // runCatching swallows any failure, so startup goes on without diagnostics. Passing false
        // keeps an active pilot whose profile still matches access, even if the stored profile
        // differs.
        runCatching { maintain(context.applicationContext, SubscriptionStore.startupProfile(context).reportProfile, false) }
    }

    @Synchronized
    fun prepareForStartup(context: Context, snapshot: SubscriptionStore.StartupProfile) {
        if (!supported()) return
        // Passing true treats the snapshot as authoritative: an active pilot is replaced unless
        // its profile equals this one.
        runCatching { maintain(context.applicationContext, snapshot.reportProfile, true) }
    }

    /**
     * Q is API 29, Android 10.
     */
    private fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private fun maintain(context: Context, profile: AccessReportProfile?, priorFileKnown: Boolean) {
        val access = SubscriptionStore.currentReportAccessDigest(context)
        // When there is no usable profile, an active pilot is torn down only if its own profile no
        // longer matches the current access digest.
        if (profile == null || !profile.matchesAccess(access)) {
            if (active?.profile?.matchesAccess(access) != true) clear()
            return
        }
        // This is the keep case, so nothing is rebuilt or re-registered.
        if (active?.profile?.matchesAccess(access) == true &&
            (!priorFileKnown || active?.profile?.matchesProfile(profile) == true)
        ) {
            return
        }
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val witness = path ?: PhysicalReportPath(context, manager).also {
            // Watch every internet-capable network, VPNs included.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            manager.registerNetworkCallback(request, it, Handler(Looper.getMainLooper()))
            path = it
        }
        // Major Android release, accepted only within 1..255.
        val android = Build.VERSION.RELEASE.substringBefore('.').toIntOrNull()?.takeIf { it in 1..255 } ?: return
        val preferences = context.getSharedPreferences("svoboda-connection-diagnostics", Context.MODE_PRIVATE)
        val values = preferences.all
        val androidDirect = distribution == PilotDistribution.AndroidDirect
        // Because the distribution is fixed to AndroidDirect, this is always the journey key.
        val consentKey = if (androidDirect) JOURNEY_CONSENT_KEY else AUTOMATIC_CONSENT_KEY
        val consent = restoreDiagnosticsConsent(
            values[CONSENT_KEY]?.toString(),
            values[consentKey] == true,
        )
        val endpoint = AdmittedDiagnosticEndpoint.accessReport()
        val transport = AndroidDirectDiagnosticHttps(
            distribution = distribution,
            endpoint = endpoint,
            connectivity = manager,
            nowEpochSeconds = ::now,
            enablePilot = true,
            localPermission = { network, requestedEndpoint ->
                if (requestedEndpoint == endpoint && witness.read()?.network == network) {
                    Evidence.Confirmed
                } else {
                    Evidence.Unknown
                }
            },
            accessProfile = profile,
        )
        val pilot = AndroidDiagnosticsPilot(
            floor = profile.floor,
            routeCodesByLocalDigest = profile.routeCodesByLocalDigest,
            catalog = profile.catalog,
            captureNetwork = {
                when (witness.read(allowRememberedDefault = false)?.type) {
                    ObservedNetwork.Wifi -> WireNetwork.Wifi
                    ObservedNetwork.Cellular -> WireNetwork.Cellular
                    ObservedNetwork.Ethernet -> WireNetwork.Ethernet
                    ObservedNetwork.Vpn, ObservedNetwork.Unknown, null -> WireNetwork.Unknown
                }
            },
            policy = FailureDiagnosticsPilot(
                distribution = distribution,
                elapsedMillis = SystemClock::elapsedRealtime,
                pathObserver = {
                    witness.read()?.let {
                        DirectPathEvidence(it.type, Evidence.Confirmed, Evidence.Confirmed)
                    } ?: DirectPathEvidence(ObservedNetwork.Unknown, Evidence.Unknown, Evidence.Unknown)
                },
                sink = { report, _, stillAllowed ->
                    val current = witness.read()
                    if (!consentAllowed(stillAllowed, profile, context)) {
                        ReportDelivery.Rejected
                    } else if (current == null) {
                        ReportDelivery.DefinitelyNotAcceptedRetryable
                    } else {
                        transport.post(current.network, report, profile.catalog) {
                            consentAllowed(stillAllowed, profile, context)
                        }
                    }
                },
                enablePilot = true,
                initialConsent = consent,
            ),
            appBuild = BuildConfig.VERSION_CODE.toLong(),
            osMajor = android,
            saveConsent = { decision ->
                val edit = preferences.edit()
                if (androidDirect) edit.remove(AUTOMATIC_CONSENT_KEY)
                if (decision == DiagnosticsConsent.AllowFutureReports) {
                    edit.remove(CONSENT_KEY).putBoolean(consentKey, true)
                } else edit.putString(CONSENT_KEY, decision.name).remove(consentKey)
                edit.apply()
            },
            collectJourneys = androidDirect,
            accessProfile = profile,
        )
        // Clearing first keeps one pilot per process; on failed install nothing else owns pilot or
        // transport, so both are closed here.
        clear()
        if (ProcessAndroidDiagnosticsPilot.install(pilot)) {
            active = Active(profile, transport)
        } else {
            pilot.close()
            transport.close()
        }
    }

    /**
     * Both the pilot's own allowance and a still-matching access digest are required. A changed
     * subscription therefore blocks delivery even when consent stands.
     */
    private fun consentAllowed(
        consent: () -> Boolean,
        profile: AccessReportProfile,
        context: Context,
    ): Boolean =
        consent() && profile.matchesAccess(SubscriptionStore.currentReportAccessDigest(context))

    /**
     * Does nothing when no pilot is owned. Active is nulled before closing, so the process pilot
     * and the transport are closed exactly once per install.
     */
    private fun clear() {
        val retiring = active ?: return
        active = null
        ProcessAndroidDiagnosticsPilot.close()
        retiring.transport.close()
    }

    /**
     * Whole epoch seconds, truncated; for example, 12_999 ms gives 12.
     */
    private fun now(): Long = System.currentTimeMillis() / 1_000L
    /**
     * Pairs the installed profile with the transport this object must close.
     */
    private class Active(val profile: AccessReportProfile, val transport: AndroidDirectDiagnosticHttps)
}
