/*
 * Starts MainActivity once under Robolectric with the files named in the files system property,
 * lets it run for a while, prints the shared log and saves a PNG of the window. The paths are
 * turned into absolute file URIs and packed into the same kinds of intent a file manager sends.
 */
package it.agap.unp7m

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric (the host), not part of the test run:
 * `mvn -q test -Dtest=AppLauncher [-Dfiles=a.p7m,b.p7m] [-Dunp7m.site=http://127.0.0.1:8080/]`.
 * The files are handed to MainActivity as a file manager would; prints the log, saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val files = System.getProperty("files").orEmpty().split(",").filter { it.isNotBlank() }
            .map { Uri.fromFile(File(it).absoluteFile) }
        // No file starts the app with no intent, one file becomes a VIEW intent, and several go
        // into a SEND_MULTIPLE stream list.
        val intent = when (files.size) {
            0 -> null
            1 -> Intent(Intent.ACTION_VIEW, files[0])
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Twenty rounds of 200 ms of looper time plus a 100 ms real sleep give background work,
        // such as extraction or the update request, time to finish and post back.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(100) }
        println(logText)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
