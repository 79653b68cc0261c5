package digital.svoboda.android

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts MainActivity under Robolectric, optionally with a VIEW link
 * (`-Dstart.link=...`), prints the texts the screen shows and saves it as target/main-screen.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    @After
    fun close() = MainScreen.closeAll()

    @Test
    fun start() {
        val link = System.getProperty("start.link")?.takeIf { it.isNotBlank() }
        val screen = MainScreen(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        // A second of frames lets the first store read, the status poll and a link's review land.
        repeat(10) { screen.idle() }
        println(screen.texts().joinToString("\n"))
        val png = File("target/main-screen.png").absoluteFile
        screen.savePng(png)
        println("Screen saved as $png")
    }
}
