/*
 * Test helpers that start MainActivity under Robolectric and read or act on the Compose semantics
 * tree of every window. start first prepares Compose's dispatcher and a repeating layout callback,
 * which Robolectric would otherwise never trigger. The query helpers then search the merged
 * semantics nodes of all roots, so dialogs are found the same way as the main screen. Every click
 * is followed by idle, so callers see the recomposed state.
 */
package it.agap.unp7m

import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** Reads and drives the composed screen (all windows, dialogs included) as a person would. */
@OptIn(ExperimentalComposeUiApi::class)
object Ui {
    /** Starts MainActivity; the update site is a closed local port unless a test set one. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // The property is set only when absent, so a site chosen by UpdateTest or on the command
        // line wins.
        if (System.getProperty("unp7m.site") == null) System.setProperty("unp7m.site", "http://127.0.0.1:9/")
        wakeComposeDispatcher()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // One chain of layouts at a time, also when a test starts the app twice.
        Choreographer.getInstance().removeCallbacks(Choreographer.CALLBACK_TRAVERSAL, traversal, null)
        Choreographer.getInstance().postCallback(Choreographer.CALLBACK_TRAVERSAL, traversal, null)
        // Lets the first frames, including the traversal callback, run before the test looks at
        // the screen.
        idle()
        return controller
    }

    /**
     * Compose's main dispatcher lives as long as the JVM, while Robolectric empties the main looper
     * between tests: a dispatch pending then leaves it waiting for ever. This wakes it again.
     */
    private fun wakeComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Clearing both flags makes the dispatcher believe nothing is scheduled, so the empty
        // dispatch below schedules a fresh run on the current looper.
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Compose lays out when its view is drawn, and Robolectric draws nothing: this lays out at the
     * end of each frame, where Android's traversal draws.
     */
    private val traversal = object : Runnable {
        override fun run() {
            allRoots().forEach { it.measureAndLayoutForTest() }
            // Reposting itself every 16 ms keeps layout running for as long as the looper
            // advances. This same object is what start removes before posting it again.
            Choreographer.getInstance().postCallbackDelayed(Choreographer.CALLBACK_TRAVERSAL, this, null, 16)
        }
    }

    /**
     * Advances the main looper by 300 ms of simulated time, running whatever falls due in that
     * span.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Runs the main looper until [done] holds (background work such as a network call included). */
    fun waitFor(done: () -> Boolean) {
        // Tries at most 100 rounds of 300 ms looper time plus a 30 ms real sleep, about 3 s of
        // real time, before failing with the whole log.
        repeat(100) { idle(); if (done()) return; Thread.sleep(30) }
        fail("condition not reached; log:\n$logText")
    }

    /**
     * Walks the view tree depth first and collects the Compose roots, without looking inside a
     * root once it is found.
     */
    private fun roots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun allRoots(): List<RootForTest> = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots)

    /**
     * Merged nodes carry the texts of their children, so a clickable row or button is found by its
     * label.
     */
    fun nodes(): List<SemanticsNode> = allRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun labels(n: SemanticsNode): List<String> =
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

    /**
     * A substring match against any text or content description on screen.
     */
    fun shows(text: String) = nodes().flatMap(::labels).any { text in it }

    /**
     * Needs an exact label and a click action, and first throws when no node matches.
     */
    fun node(label: String) = nodes().first { label in labels(it) && SemanticsActions.OnClick in it.config }

    fun enabled(label: String) = SemanticsProperties.Disabled !in node(label).config

    fun click(label: String) = click(node(label))

    fun click(n: SemanticsNode) {
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The switches in screen order: theme, auto open, log. */
    fun switch(index: Int) = nodes().filter { SemanticsProperties.ToggleableState in it.config }[index]

    fun isOn(n: SemanticsNode) = n.config[SemanticsProperties.ToggleableState] == androidx.compose.ui.state.ToggleableState.On
}
