/*
 * Tests the update check against a MockWebServer whose URL the app reads from the unp7m.site
 * property. Every request gets the current answer, which a test swaps before triggering a check.
 * The Update button becoming enabled again marks the end of a check. Version comparison is tested
 * by calling UpdateHelper.runUpdateCheck directly, while the dialogs and error logging are tested
 * through the UI.
 */
package it.agap.unp7m

import android.content.Intent
import it.agap.unp7m.Ui.click
import it.agap.unp7m.Ui.enabled
import it.agap.unp7m.Ui.shows
import it.agap.unp7m.Ui.start
import it.agap.unp7m.Ui.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = MockWebServer()

    /** What the update site answers, to every request. */
    @Volatile
    private var answer = MockResponse().setResponseCode(404)

    private fun version(v: String) = MockResponse().setBody(v)

    @Before
    fun startSite() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer
        }
        server.start()
        System.setProperty("unp7m.site", server.url("/").toString())
    }

    @After
    fun stopSite() {
        // Cleared so that Ui.start falls back to its closed port in tests that run later.
        System.clearProperty("unp7m.site")
        server.shutdown()
    }

    /** Starts the app while the site answers 404, and waits for the check at start to end. */
    private fun startChecked() = start().also { waitFor { enabled("Update") } }

    @Test
    fun manualCheckFindsNewerVersion() {
        val activity = startChecked().get()
        // The one-second body delay keeps the check running long enough to observe the button
        // disabled.
        answer = version("1.0.1").setBodyDelay(1, TimeUnit.SECONDS)
        click("Update")
        assertFalse(enabled("Update"))
        waitFor { shows("Aggiornamento disponibile") }
        assertTrue(shows("È disponibile la versione 1.0.1"))
        assertTrue(enabled("Update"))
        // The request goes to the versions file under the site root.
        assertEquals("/versions/u7m-droid.latest", server.takeRequest().path)

        click("Aggiorna")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Aggiorna starts a VIEW intent on the site root and closes the dialog.
        assertEquals(server.url("/").toString(), page.dataString)
        assertFalse(shows("Aggiornamento disponibile"))

        answer = version("1.0.1")
        click("Update")
        waitFor { shows("Aggiornamento disponibile") }
        click("Più tardi")
        assertFalse(shows("Aggiornamento disponibile"))
    }

    @Test
    fun manualCheckWithoutNewerVersionSaysSo() {
        startChecked()
        val before = logText.length
        answer = version("1.0")
        click("Update")
        waitFor { shows("Verifica aggiornamenti") }
        // The two version lines and the verdict form a single text, joined by newlines.
        assertTrue(shows("App installata: 1.0\nVersione disponibile: 1.0\n\nNessun aggiornamento disponibile."))
        click("OK")
        assertFalse(shows("Verifica aggiornamenti"))
        // Read by the check and once by the dialog, not at each recomposition.
        assertEquals(2, Regex("versione app").findAll(logText.substring(before)).count())
    }

    @Test
    fun versionComparisonRules() {
        val app = RuntimeEnvironment.getApplication()
        // Setting the installed version name to 1.9.5 gives every site answer a known value to be
        // compared with.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.5"
        val newer = mapOf(
            "1.10.0" to true, // fields compare as numbers
            "1.9.6-beta" to true, // the suffix is dropped
            "2.x" to true, // a part that is not a number counts as 0
            "2" to true, // missing parts count as 0
            "1.9.5" to false,
            "1.8.9" to false,
            "1.9" to false,
            "" to false,
        )
        for ((site, expected) in newer) {
            answer = version(site)
            // Called directly with force = true, as a manual check does. The result is non-null
            // for every answer here, including the empty one.
            val info = runBlocking { UpdateHelper.runUpdateCheck(app, force = true) }!!
            assertEquals(site, expected, info.isNewVersion)
            // siteVersion holds the raw answer, with any suffix and letters kept.
            assertEquals(site, info.siteVersion)
        }
    }

    @Test
    fun siteErrorsAreLoggedWithoutDialog() {
        startChecked()
        val before = logText.length
        answer = MockResponse().setResponseCode(404)
        click("Update")
        waitFor { enabled("Update") }
        // An HTTP error status is only logged, and the check ends without a dialog.
        assertTrue(logText.substring(before).contains("UpdateHelper: errore HTTP: 404"))

        // With the server down, the request fails to connect, and that is logged in the same way.
        server.shutdown()
        click("Update")
        waitFor { enabled("Update") }
        assertTrue(logText.substring(before).contains("UpdateHelper: errore HTTP: Failed to connect"))
        assertFalse(shows("Aggiornamento disponibile") || shows("Verifica aggiornamenti"))
    }

    @Test
    fun checkAtStartShowsOnlyTheUpdateDialog() {
        answer = version("1.0")
        val before = logText.length
        val first = startChecked()
        // An equal version found at start is logged but, unlike a manual check, gets no "no
        // update" dialog.
        assertTrue(logText.substring(before).contains("Controllo aggiornamenti in corso..."))
        assertFalse(shows("Verifica aggiornamenti"))
        first.pause().stop().destroy()

        // The check at start runs once in ten: whichever way it went, the dialog follows it.
        answer = version("1.0.1")
        val asked = server.requestCount
        startChecked()
        // A request was made exactly when the dialog shows. No request at this start means no
        // dialog, and one request means the newer version is offered.
        waitFor { (server.requestCount > asked) == shows("Aggiornamento disponibile") }
    }
}
