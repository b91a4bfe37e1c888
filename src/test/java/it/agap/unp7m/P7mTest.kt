/*
 * Tests P7M extraction end to end. It builds CMS signed-data files with Bouncy Castle and hands
 * them to MainActivity either through the picker or as intents from other apps. It then checks the
 * saved files, the log lines, the dialogs and the intents started afterwards. Input files are
 * written to the app cache, and extracted files are read back from the external files directory.
 */
package it.agap.unp7m

import android.app.Activity
import android.content.Intent
import android.net.Uri
import it.agap.unp7m.Ui.click
import it.agap.unp7m.Ui.idle
import it.agap.unp7m.Ui.shows
import it.agap.unp7m.Ui.start
import it.agap.unp7m.Ui.waitFor
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class P7mTest {
    private val app = RuntimeEnvironment.getApplication()
    private val outDir get() = app.getExternalFilesDir(null)!!

    /** A file with [data], as a file manager hands it over. */
    private fun file(name: String, data: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(data) })

    /** A signed P7M of [content] (content included) with one signer, or none when [signed] is false. */
    private fun p7m(name: String, content: ByteArray, signed: Boolean = true): Uri {
        val generator = CMSSignedDataGenerator()
        if (signed) {
            // A fresh 1024-bit RSA key signs both a self-signed certificate for CN=Test and the
            // content.
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(keys.private)
            val who = X500Name("CN=Test")
            val cert = JcaX509v3CertificateBuilder(who, BigInteger.ONE, Date(), Date(), who, keys.public).build(signer)
            generator.addSignerInfoGenerator(
                JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, cert))
        }
        // The true flag encapsulates the content, so the P7M carries the bytes to be extracted.
        // When signed is false, the file has no signer infos.
        return file(name, generator.generate(CMSProcessableByteArray(content), true).encoded)
    }

    @After
    fun autoOpenBackOn() {
        AUTOOPEN = true
    }

    @Test
    fun pickerExtractsAndOffersTheFileWithAChooser() {
        val before = logText.length
        val activity = start().get()
        // The recent-files button also opens an ACTION_OPEN_DOCUMENT picker, and answering it with
        // RESULT_CANCELED must log the cancellation.
        click("recenti")
        val cancelled = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, cancelled.action)
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(logText.substring(before).contains("Operazione cancellata dall'utente"))

        click("download")
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The picker filters on exactly these three MIME types, in this order.
        assertArrayEquals(arrayOf("application/pkcs7-mime", "application/x-pkcs7-mime", "application/octet-stream"),
            picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val content = "%PDF-1.4 contenuto firmato".toByteArray()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(p7m("name.pdf.p7m", content)))
        idle()
        assertArrayEquals(content, File(outDir, "name.pdf").readBytes())
        val log = logText.substring(before)
        for (step in listOf("File selezionato: name.pdf.p7m", "Verifica firma completata", "File salvato: name.pdf", "Apertura file richiesta")) {
            assertTrue(step, log.contains(step))
        }

        // With AUTOOPEN on, the saved file is offered through a chooser wrapping a VIEW intent.
        // That intent carries a content URI from the app's provider with read permission granted,
        // and no information dialog appears.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("it.agap.unp7m.provider", view.data!!.authority)
        assertTrue(view.data!!.path!!.endsWith("/name.pdf"))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(shows("Informazione"))
    }

    @Test
    fun autoOpenOffShowsWhereTheFileWasExtracted() {
        AUTOOPEN = false
        // The file arrives as a VIEW intent at launch. With auto open off, the app starts no
        // activity and reports the saved name in a dialog.
        val activity = start(Intent(Intent.ACTION_VIEW, p7m("nota.txt.p7m", "nota".toByteArray()))).get()
        waitFor { shows("Informazione") }
        assertTrue(shows("File estratto in: nota.txt"))
        assertNull(shadowOf(activity).nextStartedActivity)
        click("Chiudi")
        assertFalse(shows("Informazione"))
    }

    @Test
    fun extractedFileNames() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte())
        // Each case gives the P7M name, its content and the name it should be saved under. The
        // .p7m suffix is dropped whatever its letter case. An inner extension is kept even when
        // the content differs. Without one, the extension follows the content (xml, pdf or jpg),
        // and plain text gets none.
        val cases = listOf(
            Triple("a.pdf.p7m", "testo".toByteArray(), "a.pdf"),
            Triple("b.P7M", "<?xml version=\"1.0\"?><a/>".toByteArray(), "b.xml"),
            Triple("c.p7m", "%PDF-1.7".toByteArray(), "c.pdf"),
            Triple("d.p7m", jpeg, "d.jpg"),
            Triple("e.p7m", "solo testo".toByteArray(), "e"),
        )
        AUTOOPEN = false
        for ((name, content, expected) in cases) {
            var message = ""
            // The message is read right after the call, so the test expects onSuccess to have run
            // before checkp7mandextract returns.
            checkp7mandextract(app, p7m(name, content), name, onError = { fail(it) }, onSuccess = { message = it })
            assertEquals("File estratto in: $expected", message)
            assertArrayEquals(content, File(outDir, expected).readBytes())
        }
    }

    @Test
    fun filesFromOtherAppsAtLaunchAndLater() {
        AUTOOPEN = false
        // These are the three ways another app hands over files: VIEW with a data URI, SEND with
        // one stream, and SEND_MULTIPLE with a list of two.
        val sends = listOf<(String) -> Intent>(
            { Intent(Intent.ACTION_VIEW, p7m("$it.txt.p7m", it.toByteArray())) },
            { Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, p7m("$it.txt.p7m", it.toByteArray())) },
            {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    arrayListOf(p7m("$it-1.txt.p7m", it.toByteArray()), p7m("$it-2.txt.p7m", it.toByteArray())))
            },
        )
        for ((i, send) in sends.withIndex()) {
            // True once every file expected for the tag exists and holds the tag as text, which is
            // the content each P7M was built from.
            val extracted = { tag: String ->
                val names = if (i == 2) listOf("$tag-1.txt", "$tag-2.txt") else listOf("$tag.txt")
                names.all { File(outDir, it).let { f -> f.exists() && f.readText() == tag } }
            }
            val controller = start(send("launch$i"))
            waitFor { extracted("launch$i") }
            // newIntent delivers a second file to the activity that is already running.
            controller.newIntent(send("later$i"))
            waitFor { extracted("later$i") }
            controller.pause().stop().destroy()
            // The manifest must route each of these actions with the PKCS#7 type to MainActivity
            // and to no other activity.
            val filter = Intent(send("x").action).setType("application/pkcs7-mime")
            assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(filter, 0).single().activityInfo.name)
        }
    }

    @Test
    fun notASignedP7mIsRefused() {
        val before = logText.length
        // Plain text named .p7m is not CMS data, so it ends in an error dialog and an ERRORE log
        // line.
        start(Intent(Intent.ACTION_VIEW, file("plain.p7m", "testo semplice".toByteArray())))
        waitFor { shows("Errore") }
        assertTrue(shows("Il file non è un P7M valido."))
        assertTrue(logText.substring(before).contains("ERRORE: Il file non è un P7M valido."))

        var error = ""
        // A well-formed CMS structure with no signer is refused with the same message, and nothing
        // is written to the output directory.
        checkp7mandextract(app, p7m("unsigned.p7m", "x".toByteArray(), signed = false), "unsigned.p7m",
            onError = { error = it }, onSuccess = { fail(it) })
        assertEquals("Il file non è un P7M valido.", error)
        assertFalse(File(outDir, "unsigned").exists())
    }
}
