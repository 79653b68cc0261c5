/*
 * Admits a path only when it is Wi-Fi, cellular or Ethernet and both checks are Confirmed; Unknown
 * never admits.
 */
package digital.svoboda.android.diagnostics

data class DirectPathEvidence(
    val network: ObservedNetwork,
    val notVpn: Evidence,
    val directTrafficPermitted: Evidence,
) {
    fun isAdmitted(): Boolean =
        network in setOf(ObservedNetwork.Wifi, ObservedNetwork.Cellular, ObservedNetwork.Ethernet) &&
            notVpn == Evidence.Confirmed &&
            directTrafficPermitted == Evidence.Confirmed
}
