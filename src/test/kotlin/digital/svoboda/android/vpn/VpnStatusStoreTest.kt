/*
 * Tests under Robolectric that VpnStatusStore keeps the VPN status and safety posture between
 * writes and reads, and how a saved status is reconciled with whether the system lists a VPN
 * network. The reconciled helper combines the saved status, SvobodaVpnService.isSystemVpnActive
 * and the saved lockdown flag. Each test therefore steers the result by what it writes and by the
 * networks it adds to the shadow ConnectivityManager. The first assertions expect default values,
 * so each test relies on starting with nothing stored.
 */
package digital.svoboda.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VpnStatusStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** As the screen reads it: the saved status reconciled with the system VPN and lockdown. */
    private fun reconciled(nowMillis: Long) = VpnStatusStore.read(context).reconciledWithSystemVpn(
        systemVpnActive = SvobodaVpnService.isSystemVpnActive(context),
        lockdownEnabled = VpnStatusStore.readSafetyPosture(context).lockdownEnabled,
        nowMillis = nowMillis,
    )

    @Test
    fun statusAndSafetyPostureAreSaved() {
        assertEquals(VpnStatus(VpnState.Disconnected, "VPN is not connected."), VpnStatusStore.read(context))
        VpnStatusStore.write(context, VpnState.Connecting, "Starting VPN: Tallinn")
        val connecting = VpnStatusStore.read(context)
        assertEquals(VpnState.Connecting to "Starting VPN: Tallinn", connecting.state to connecting.message)
        // The time comes from write itself, so the test checks only that it was set.
        assertTrue(connecting.updatedAtMillis > 0)
        VpnStatusStore.writePermissionFailure(context)
        assertEquals(VpnState.Failed to PERMISSION_DENIED_MESSAGE, VpnStatusStore.read(context).let { it.state to it.message })

        // Before any write, the posture reads as all false.
        assertEquals(VpnSafetyPosture(false, false, false), VpnStatusStore.readSafetyPosture(context))
        VpnStatusStore.writeSafetyPosture(context, VpnSafetyPosture(checked = true, alwaysOn = true, lockdownEnabled = true))
        assertEquals(VpnSafetyPosture(true, true, true), VpnStatusStore.readSafetyPosture(context))
    }

    @Test
    fun reconciliationReportsLostProtection() {
        VpnStatusStore.writeSafetyPosture(context, VpnSafetyPosture(checked = true, alwaysOn = true, lockdownEnabled = true))
        VpnStatusStore.write(context, VpnState.Connected, "Connected")
        // No VPN network: protection was lost, and lockdown decides the message.
        assertEquals(VpnStatus(VpnState.Failed, PROTECTION_LOST_LOCKDOWN_MESSAGE, 5L), reconciled(5L))
        // Disconnecting with no VPN network is not lost protection: it settles to Disconnected,
        // stamped with the given time.
        VpnStatusStore.write(context, VpnState.Disconnecting, "Stopping VPN tunnel...")
        assertEquals(VpnStatus(VpnState.Disconnected, "VPN is disconnected.", 5L), reconciled(5L))

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val vpn = ShadowNetwork.newInstance(77)
        // The VPN network is added with the active network's info, and its VPN transport is what
        // makes isSystemVpnActive true.
        shadowOf(connectivity).addNetwork(vpn, connectivity.activeNetworkInfo)
        shadowOf(connectivity).setNetworkCapabilities(
            vpn,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) },
        )
        assertTrue(SvobodaVpnService.isSystemVpnActive(context))
        // While a VPN network exists, the saved status passes through unchanged, whether it is
        // Disconnecting or Connected.
        assertEquals(VpnStatusStore.read(context), reconciled(5L))
        VpnStatusStore.write(context, VpnState.Connected, "Connected")
        assertEquals(VpnStatusStore.read(context), reconciled(5L))
    }

    @Test
    fun connectingGoesStaleAfterTwentySeconds() {
        val connecting = VpnStatus(VpnState.Connecting, "Starting", updatedAtMillis = 1_000)
        // Saved at 1_000, Connecting is kept at 20_999 (19_999 ms later) but fails at 21_000,
        // exactly 20_000 ms later. With lockdownEnabled left to its default, the plain
        // PROTECTION_LOST_MESSAGE is used.
        assertEquals(connecting, connecting.reconciledWithSystemVpn(systemVpnActive = false, nowMillis = 20_999))
        assertEquals(
            VpnStatus(VpnState.Failed, PROTECTION_LOST_MESSAGE, 21_000),
            connecting.reconciledWithSystemVpn(systemVpnActive = false, nowMillis = 21_000),
        )
        // A zero time means no known start, so Connecting never goes stale however late the clock.
        val undated = connecting.copy(updatedAtMillis = 0)
        assertEquals(undated, undated.reconciledWithSystemVpn(systemVpnActive = false, nowMillis = 99_999_999))
    }
}
