/*
 * Starts MainActivity with Robolectric, then reads and drives its Compose UI through semantics
 * nodes rather than views. Every instance joins a shared list so closeAll can tear them all down
 * after a test. idle ends every action: it sends snapshot notifications, runs the main looper and
 * forces layout so the semantics tree shows the latest state. texts, shows, click and type search
 * the activity window and every showing dialog, whose Compose roots are found by walking the view
 * hierarchies.
 */
package digital.svoboda.android

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import digital.svoboda.host.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Test-side reader of MainActivity's Compose screen under Robolectric: the texts of the screen and
 * of its open dialogs, clicks and text input through the semantics tree, frames advanced on the
 * main looper.
 */
internal class MainScreen(intent: Intent? = null) {
    val controller: ActivityController<MainActivity> = run {
        // The encrypted subscription store needs the Keystore, which only a device has.
        AndroidKeyStoreProvider.install()
        // setup runs the activity through create, start and resume with the given intent; null
        // gives a default launch.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    val activity: MainActivity get() = controller.get()

    init {
        // The screen is registered before the first idle, so closeAll still reaches it if idle
        // throws.
        open += this
        idle()
    }

    companion object {
        private val open = mutableListOf<MainScreen>()

        /**
         * Destroys the activities a test started and drains the main looper. Compose's main-thread
         * dispatcher outlives a test; work still queued when Robolectric resets the looper would
         * leave it waiting for that lost message in every later test.
         */
        fun closeAll() {
            // runCatching keeps one activity that fails to stop or is already destroyed from
            // blocking the rest.
            open.forEach { screen ->
                runCatching { screen.controller.pause().stop().destroy() }
            }
            open.clear()
            Snapshot.sendApplyNotifications()
            // Two seconds of looper time lets posted and delayed work run out before the next
            // test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 100) {
        // Compose's own notifier of state writes runs on a main-looper coroutine that does not
        // outlive a test's looper, so writes are announced here, as Compose's test rule does.
        Snapshot.sendApplyNotifications()
        // idleFor moves the looper clock forward by the given time and runs whatever falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Compose lays out new content when it draws, and Robolectric does not draw frames.
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Advances frames until [condition] holds; background work (Dispatchers.IO) gets real time. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time because the loop sleeps for real while the looper
        // clock moves only through idle.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; the screen shows: ${texts()}" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * ShadowDialog also remembers dialogs shown earlier, so only those still showing count.
     */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)

    private fun roots(): List<ViewRootForTest> =
        (listOf(activity.window.decorView) + dialogs().mapNotNull { it.window?.decorView })
            .flatMap(::composeRoots)

    /**
     * A depth-first walk that stops at the first Compose root on each branch.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Each window's nodes in reading order: top to bottom, then left to right. */
    private fun nodes(merged: Boolean): List<SemanticsNode> = roots().flatMap { root ->
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)
            .sortedWith(compareBy({ it.positionInRoot.y }, { it.positionInRoot.x }))
    }

    /**
     * A node's texts cover both its displayed text and the current content of an editable field.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on the screen and in open dialogs, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.texts() }.filter(String::isNotBlank)

    /**
     * Matches substrings, so shows("Reality") is also true for "Selected · Reality".
     */
    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /**
     * A clickable counts as enabled when it has no Disabled property; clickable throws when
     * nothing matches the text.
     */
    fun isEnabled(text: String): Boolean =
        clickable(text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** The topmost clickable showing [text]. */
    private fun clickable(text: String): SemanticsNode =
        nodes(merged = true).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && node.texts().any { it == text }
        }.minByOrNull { it.positionInRoot.y } ?: error("No clickable \"$text\"; the screen shows: ${texts()}")

    fun click(text: String) {
        // Merged nodes are searched so a button's text is found on the clickable node itself. The
        // OnClick action is invoked directly, without touch dispatch.
        checkNotNull(clickable(text).config[SemanticsActions.OnClick].action).invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // The label must match a node's text exactly; first throws NoSuchElementException when no
        // field carries it.
        val field = nodes(merged = true).first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && node.texts().any { it == label }
        }
        // SetText replaces the whole content of the field with value.
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        idle()
    }

    /** Draws the activity's window into a PNG file. */
    fun savePng(file: File) {
        val view = activity.window.decorView
        // The window must already be laid out, because createBitmap throws for a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
