/*
 * Drives MainActivity under Robolectric as a command rather than as a checked test. It builds the
 * launch intent from system properties, pumps frames while standing in for the host, runs a
 * scripted list of actions and prints what the screen and the notification list show after each
 * one. Each instance makes its own service starter, device network and optional local check
 * server, and close releases them after the run. Every screen change goes through step, which
 * answers permission prompts, runs queued service starts and delivers network callbacks, so the
 * app moves on as it would on a device.
 */
package digital.svoboda.android

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import digital.svoboda.android.vpn.DeviceNetwork
import digital.svoboda.android.vpn.LocalTunnelChecks
import digital.svoboda.android.vpn.StartedServices
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts MainActivity under Robolectric, optionally with a VIEW link
 * (`-Dstart.link=...`), runs the actions of `-Dstart.actions` (`type:<label>=<text>`,
 * `click:<text>`, `wait:<seconds>`, separated by `;`) and prints the texts the screen shows after
 * each, with the notifications the app has posted, then saves it as target/main-screen.png.
 * `-Dstart.fixture=true` adds the screenshot-fixture extra, as `am start --ez` does. Meanwhile the
 * host's part is played: the VPN permission prompt is answered OK, the app's service starts are
 * delivered, and the device's network is validated Wi-Fi, delivered to the app's network
 * callbacks. `-Dstart.checks=local` serves the tunnel checks on this machine. Its name keeps it
 * out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    private val device = DeviceNetwork(app)
    /**
     * Null unless start.checks is exactly "local"; any other value, or none, starts no local check
     * server.
     */
    private val checks = if (System.getProperty("start.checks") == "local") LocalTunnelChecks() else null

    @After
    fun close() {
        // Only a check server that was actually started is closed, because checks is null
        // otherwise.
        services.close()
        checks?.close()
        MainScreen.closeAll()
    }

    /**
     * A frame, then what the host does: the permission prompt answered OK, service starts and
     * network callbacks delivered.
     */
    private fun MainScreen.step() {
        // idle runs one frame; then any activity started for a result, such as the VPN permission
        // prompt, is answered RESULT_OK with no data, as if the user accepted.
        idle()
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        // Services the app started during that frame run now, and the network callbacks they
        // registered are delivered after them.
        services.run()
        device.deliver()
    }

    private fun MainScreen.wait() {
        // A real 100 ms sleep before the step, so ten waits span about a second and background
        // threads get wall time that idle alone would not give them.
        Thread.sleep(100)
        step()
    }

    @Test
    fun start() {
        // A blank start.link counts as absent, so -Dstart.link= with nothing after it launches
        // MainActivity plainly.
        val link = System.getProperty("start.link")?.takeIf { it.isNotBlank() }
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(app, MainActivity::class.java)
        if (System.getProperty("start.fixture") == "true") intent.putExtra("digital.svoboda.android.SCREENSHOT_FIXTURE", true)
        val screen = MainScreen(intent)
        // A second of frames lets the first store read, the status poll and a link's review land.
        repeat(10) { screen.step() }
        println(shown(screen))
        // A missing or empty start.actions gives no actions, and blank pieces between semicolons
        // are dropped, so a trailing ';' does nothing.
        System.getProperty("start.actions").orEmpty().split(";").filter(String::isNotBlank).forEach { action ->
            val (verb, argument) = action.split(":", limit = 2).map(String::trim)
            when (verb) {
                "type" -> argument.split("=", limit = 2).let { (label, text) -> screen.type(label, text) }
                "click" -> {
                    // Gives work in flight (an import, a connection) up to 10 s to show the button.
                    repeat(100) { if (argument !in screen.texts()) screen.wait() }
                    screen.click(argument)
                }
                "wait" -> repeat((argument.toDouble() * 10).toInt()) { screen.wait() }
                else -> error("Unknown action: $action")
            }
            // One more step after every action, so the printout includes what the action caused.
            screen.step()
            // The heading keeps at most 80 characters of the action.
            println("\n--- after ${action.take(80)}\n" + shown(screen))
        }
        // The path is relative to the working directory and made absolute, so the printed location
        // is exact.
        val png = File("target/main-screen.png").absoluteFile
        screen.savePng(png)
        println("Screen saved as $png")
    }

    /** The screen's texts, then each posted notification's title and text. */
    private fun shown(screen: MainScreen): String =
        (screen.texts() + shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            // Each notification prints as "title: text" after the prefix; a missing title or text
            // is left out, so a notification with neither prints just the prefix.
            listOfNotNull(it.extras.getCharSequence(Notification.EXTRA_TITLE), it.extras.getCharSequence(Notification.EXTRA_TEXT))
                .joinToString(": ", "[notification] ")
        }).joinToString("\n")
}
