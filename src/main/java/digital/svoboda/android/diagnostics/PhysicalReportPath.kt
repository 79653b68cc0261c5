package digital.svoboda.android.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import digital.svoboda.android.vpn.SvobodaVpnService
import digital.svoboda.android.vpn.VpnStatusStore

// Tracks unblocked physical networks so that a report can be sent outside
// the VPN. No witness is produced while the lockdown state is unchecked or
// lockdown is on.
internal class PhysicalReportPath(
    private val context: Context,
    private val connectivity: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Network of the last witness; the pilot is woken only when this changes.
     */
    private var lastPhysical: Network? = null

    // Networks whose last blocked-status callback reported them as unblocked.
    @Volatile
    private var unblocked: Set<Network> = emptySet()

    // Last active default that was an unblocked physical network.
    @Volatile
    private var previousDefaultPhysical: Network? = null

    /**
     * A new network counts as unblocked only after a blocked-status callback says so.
     */
    override fun onAvailable(network: Network) { unblocked = unblocked - network; publishChange() }
    override fun onLost(network: Network) {
        unblocked = unblocked - network
        // A lost network must never be picked as the remembered default.
        if (previousDefaultPhysical == network) previousDefaultPhysical = null
        publishChange()
    }
    /**
     * A capabilities change can alter the physical type or VPN ownership, so the witness is
     * re-read.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { publishChange() }
    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        // The set is replaced, never changed in place, so read() can detect a change by reference.
        unblocked = if (blocked) unblocked - network else unblocked + network
        publishChange()
    }

    /**
     * Returns null on any exception. With allowRememberedDefault false, the previously remembered
     * default is not offered for selection.
     */
    fun read(allowRememberedDefault: Boolean = true): Witness? {
        return runCatching {
            val posture = VpnStatusStore.readSafetyPosture(context)
            // No physical request until lockdown is known to be off.
            if (!posture.checked || posture.lockdownEnabled) return null
            // Snapshot of the set reference, compared by identity before returning.
            val unblockedCandidates = unblocked
            val active = connectivity.activeNetwork ?: return null
            val activeCaps = connectivity.getNetworkCapabilities(active) ?: return null
            val activeType = AndroidDirectDiagnosticHttps.physicalNetwork(activeCaps)
            val activeVpn = ownsActiveVpn(activeCaps)
            // Only unblocked networks with a physical type can be chosen.
            val candidates = unblockedCandidates.mapNotNull { candidate ->
                AndroidDirectDiagnosticHttps.physicalNetwork(connectivity.getNetworkCapabilities(candidate))
                    ?.let { candidate to it }
            }.toMap()
            val rememberedDefault = previousDefaultPhysical
            val candidate = selectPhysicalDiagnosticNetwork(
                active,
                activeType != null,
                activeVpn,
                if (allowRememberedDefault) rememberedDefault else null,
                candidates.keys,
            ) ?: return null
            val type = candidates.getValue(candidate)
            // Discard the result if the default, the unblocked set or the
            // VPN ownership changed in the meantime.
            if (
                connectivity.activeNetwork != active || unblocked !== unblockedCandidates ||
                activeVpn && !ownsActiveVpn(connectivity.getNetworkCapabilities(active))
            ) return null
            Witness(candidate, type)
        }.getOrNull()
    }

    // The owner UID of a network is only readable from API 30.
    private fun ownsActiveVpn(capabilities: NetworkCapabilities?): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            capabilities != null &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            capabilities.ownerUid == context.applicationInfo.uid &&
            SvobodaVpnService.allowsPhysicalDiagnosticRequests()

    /**
     * Runs on every callback.
     */
    private fun publishChange() {
        // Remember the active default if it is an unblocked physical network,
        // before the witness is read.
        runCatching {
            val active = connectivity.activeNetwork
            if (active != null && active in unblocked &&
                AndroidDirectDiagnosticHttps.physicalNetwork(connectivity.getNetworkCapabilities(active)) != null
            ) {
                previousDefaultPhysical = active
            }
        }

        // Wake the pilot when a different physical network becomes usable.
        val candidate = read()?.network
        if (candidate != null && candidate != lastPhysical) {
            ProcessAndroidDiagnosticsPilot.active.value?.physicalNetworkRecovered()
        }
        // Cleared to null when there is no witness, so a network that comes back later wakes the
        // pilot again.
        lastPhysical = candidate
    }

    /**
     * A chosen network together with its physical type.
     */
    internal data class Witness(val network: Network, val type: ObservedNetwork)
}
