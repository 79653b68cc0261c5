package digital.svoboda.android.vpn

import android.app.Application
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SvobodaVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun runStartedService() {
        val intent = checkNotNull(shadowOf(app).nextStartedService)
        Robolectric.buildService(SvobodaVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startRestartAndStopFollowTheConnectionIntent() {
        val before = SvobodaVpnService.connectionIntentSnapshot()
        SvobodaVpnService.startDirect(app, 1_234L)
        val started = SvobodaVpnService.connectionIntentSnapshot()
        assertFalse(SvobodaVpnService.isConnectionIntentCurrent(before))
        runStartedService()
        // This build makes no tunnel: the start ends as a plain failure, never as Connected.
        assertEquals(VpnState.Failed, VpnStatusStore.read(app).state)

        // A restart for a superseded intent is refused and starts nothing.
        assertFalse(runBlocking { SvobodaVpnService.restartDirect(app, "Tallinn", before) })
        assertNull(shadowOf(app).nextStartedService)
        // A current one restarts the service and answers with that start's outcome, not with the
        // status saved before it.
        VpnStatusStore.write(app, VpnState.Connected, "Connected")
        assertFalse(
            runBlocking {
                val restart = async { SvobodaVpnService.restartDirect(app, "Tallinn", started) }
                yield()
                runStartedService()
                restart.await()
            },
        )

        val restarted = SvobodaVpnService.connectionIntentSnapshot()
        SvobodaVpnService.stop(app)
        assertFalse(SvobodaVpnService.isConnectionIntentCurrent(restarted))
        runStartedService()
        assertEquals(VpnState.Disconnected, VpnStatusStore.read(app).state)
        assertTrue(SvobodaVpnService.isConnectionIntentCurrent(SvobodaVpnService.connectionIntentSnapshot()))
    }
}
