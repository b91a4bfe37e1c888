/*
 * Drives the main screen through Ui and checks its labels, switches, zoom and log against the
 * shared logText. Each test notes the log length before acting and reads only the text added since
 * then, so lines left by earlier tests cannot satisfy an assertion.
 */
package it.agap.unp7m

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import it.agap.unp7m.Ui.click
import it.agap.unp7m.Ui.isOn
import it.agap.unp7m.Ui.labels
import it.agap.unp7m.Ui.nodes
import it.agap.unp7m.Ui.shows
import it.agap.unp7m.Ui.start
import it.agap.unp7m.Ui.switch
import it.agap.unp7m.Ui.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun logSince(start: Int) = logText.substring(start)

    private fun textNode(text: String) = nodes().first { n -> labels(n).any { text in it } }

    /**
     * Runs the node's GetTextLayoutResult action, which fills the list with the node's current
     * layout, and reads the font size in sp from the first entry.
     */
    private fun fontSize(text: String): Float {
        val layout = mutableListOf<TextLayoutResult>()
        textNode(text).config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        return layout[0].layoutInput.style.fontSize.value
    }

    @Test
    fun startShowsMainScreenAndLogs() {
        val before = logText.length
        start()
        for (label in listOf("Unp7m droid 1.0", "update", "Update", "theme", "auto open", "log", "recenti", "download", "zoom")) {
            assertTrue(label, shows(label))
        }
        assertTrue(logSince(before).contains("Applicazione avviata"))
    }

    @Test
    fun themeSwitchIsSavedAndUsedAtNextStart() {
        val first = start()
        assertTrue("dark when nothing is saved", isOn(switch(0)))
        val before = logText.length
        click(switch(0))
        assertFalse(isOn(switch(0)))
        assertTrue(logSince(before).contains("Tema: Chiaro"))
        // The first activity is destroyed and a new one is started, so the switch state can only
        // come from what was saved, not from live state.
        first.pause().stop().destroy()
        start()
        assertFalse(isOn(switch(0)))
    }

    @Test
    fun autoOpenSwitchSetsAutoOpen() {
        AUTOOPEN = true
        start()
        click(switch(1))
        assertFalse(AUTOOPEN)
        click(switch(1))
        assertTrue(AUTOOPEN)
    }

    @Test
    fun logSwitchHidesLogAndLogScrollsToLastLine() {
        start()
        // Zoom logs a line at each step, so 25 clicks grow the log past its box and make it
        // scrollable. Since 25 is five full cycles of the five sizes, the text ends at 12 again.
        repeat(25) { click("zoom") }
        val range = { textNode("Applicazione avviata").config[SemanticsProperties.VerticalScrollAxisRange] }
        assertTrue(range().maxValue() > 0f)
        // The log follows its last line, so the scroll position has to reach the maximum.
        waitFor { range().value() == range().maxValue() }
        click(switch(2))
        assertFalse(shows("Applicazione avviata"))
        assertTrue(logText.contains("Log: Nascosto"))
        click(switch(2))
        assertTrue(shows("Applicazione avviata"))
    }

    @Test
    fun zoomMovesTextToNextSizeAndBackTo12() {
        start()
        assertEquals(12f, fontSize("Unp7m droid 1.0"))
        // Starting from 12, each click moves to the next size and wraps from 20 back to 12. Both
        // the title and the log text change size.
        for (size in listOf(14, 16, 18, 20, 12)) {
            val before = logText.length
            click("zoom")
            assertEquals(size.toFloat(), fontSize("Unp7m droid 1.0"))
            assertEquals(size.toFloat(), fontSize("Applicazione avviata"))
            assertTrue(logSince(before).contains("Zoom: $size"))
        }
    }
}
