package digital.svoboda.android.diagnostics

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.Closeable
import java.net.Proxy

/** Direct-HTTPS pilot transport over a selected Network. */
class AndroidDirectDiagnosticHttps(
    distribution: PilotDistribution,
    endpoint: AdmittedDiagnosticEndpoint,
    connectivity: ConnectivityManager,
    nowEpochSeconds: () -> Long,
    enablePilot: Boolean = false,
    localPermission: DiagnosticLocalPathPermission = DiagnosticLocalPathPermission { _, _ -> Evidence.Unknown },
    accessProfile: AccessReportProfile? = null,
) : Closeable {
    // Network is the handle type, so inspection and connection both work on the caller's selected
    // Network, never on the default route.
    private val transport = DirectDiagnosticHttpsTransport<Network>(
        distribution = distribution,
        endpoint = endpoint,
        path = DiagnosticNetworkInspector { handle, admitted ->
            val capabilities = connectivity.getNetworkCapabilities(handle)
            // Without a single recognised physical transport, every piece of evidence is Unknown,
            // including whether this network was the selected one.
            val observed = physicalNetwork(capabilities)
                ?: return@DiagnosticNetworkInspector DirectPathEvidence(
                    ObservedNetwork.Unknown,
                    Evidence.Unknown,
                    Evidence.Unknown,
                )
            // Only a recognised physical network is confirmed as selected. Endpoint permission is
            // left to localPermission, which answers Unknown by default.
            DirectPathEvidence(
                network = observed,
                notVpn = Evidence.Confirmed,
                directTrafficPermitted = localPermission.permission(handle, admitted),
            )
        },
        open = DiagnosticBoundConnection { handle, admitted ->
            // Opened on the selected network itself, bypassing any proxy.
            handle.openConnection(admitted.uri.toURL(), Proxy.NO_PROXY)
        },
        nowEpochSeconds = nowEpochSeconds,
        enablePilot = enablePilot,
        accessProfile = accessProfile,
    )

    fun post(
        selectedNetwork: Network,
        report: CapturedDiagnosticReport,
        catalog: VerifierAdmittedDiagnosticCatalog,
        stillAllowed: () -> Boolean,
    ): ReportDelivery = transport.post(selectedNetwork, report, catalog, stillAllowed)

    override fun close() {
        transport.close()
    }

    companion object {
        /**
         * The physical network a capability view presents. Returns null for a VPN, a
         * non-internet network, or when none or more than one of the known physical
         * transports (Wi-Fi, cellular, Ethernet) is present.
         */
        fun physicalNetwork(caps: NetworkCapabilities?): ObservedNetwork? {
            // A missing capability view counts as no physical network, not as an error.
            if (caps == null) return null
            // VPNs are rejected both by the missing NOT_VPN capability and by the VPN transport
            // below, so either marker alone is enough.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
            // A network reporting both Wi-Fi and cellular matches twice, so singleOrNull returns
            // null.
            val constrained =
                listOf(
                    NetworkCapabilities.TRANSPORT_WIFI to ObservedNetwork.Wifi,
                    NetworkCapabilities.TRANSPORT_CELLULAR to ObservedNetwork.Cellular,
                    NetworkCapabilities.TRANSPORT_ETHERNET to ObservedNetwork.Ethernet,
                )
            // Ambiguous (2+) or none → null
            return constrained.singleOrNull { caps.hasTransport(it.first) }?.second
        }
    }
}

/**
 * Selects an existing physical Network handle for a direct diagnostic attempt. Priority:
 * (1) the active Network when it is physical and currently eligible;
 * (2) when the owned VPN allows a direct attempt, the previous physical Network if still eligible;
 * (3) otherwise a single eligible physical Network.
 *
 * Returns `null` when no safe handle exists.
 */
fun <N : Any> selectPhysicalDiagnosticNetwork(
    active: N,
    activeIsPhysical: Boolean,
    ownedVpnAllowsDirect: Boolean,
    previousPhysical: N?,
    eligible: Set<N>,
): N? = when {
    // An active physical network that is not eligible gives null. The previous or other networks
    // are not tried as a fallback.
    activeIsPhysical -> active.takeIf { it in eligible }
    // Fallbacks apply only while the owned VPN is active, and only if it permits a direct attempt.
    !ownedVpnAllowsDirect -> null
    // With no usable previous network and two or more eligible ones, the else branch returns null
    // rather than guessing.
    previousPhysical != null && previousPhysical in eligible -> previousPhysical
    else -> eligible.singleOrNull()
}
