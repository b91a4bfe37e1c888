package it.agap.unp7m

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object UpdateHelper {
    private const val APP_NAME = "u7m-droid"
    // Indirizzo del sito aggiornamenti: la proprietà di sistema "unp7m.site" lo sostituisce
    // (test e prove contro un server su questa macchina).
    private val DOWNLOAD_URL get() = System.getProperty("unp7m.site") ?: "https://apps.vendor.example/"
    private val SITE_URL get() = "${DOWNLOAD_URL}versions/"
    private val versionUrl get() = "$SITE_URL$APP_NAME.latest"
    private const val TIMEOUT_MS = 2500L

    // Hostname verifier che, per l'host delle app, accetta anche il certificato
    // del dominio principale.
    private val appsAgapHostnameVerifier = HostnameVerifier { hostname, session ->
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        if (defaultVerifier.verify(hostname, session)) {
            true
        } else if (hostname == "apps.vendor.example") {
            defaultVerifier.verify("vendor.example", session)
        } else {
            false
        }
    }

    // OkHttpClient condiviso con timeout brevi e hostname verifier custom
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .hostnameVerifier(appsAgapHostnameVerifier)
            .build()
    }

    data class VersionInfo(
        val siteVersion: String,
        val isNewVersion: Boolean
    )

    /**
     * nextInt picks from 1..x inclusive, so this is true with probability 1/x (10% for x = 10); x
     * below 1 makes nextInt throw.
     */
    private fun chanceOneOfX(x: Int): Boolean = Random.nextInt(1, x + 1) == 1

    // Esegue il controllo versione se forced oppure per 1 volta su X.
    // Ritorna null se non eseguito o se la versione del sito non si legge.
    // Ritorna VersionInfo(version, true) se c'e' un aggiornamento disponibile.
    // Se la versione sul sito e' uguale o inferiore a quella installata: VersionInfo(version, false)
    // se forced, altrimenti null.
    suspend fun runUpdateCheck(context: Context, force: Boolean = false): VersionInfo? {
        addlog("Controllo aggiornamenti in corso...")
        // The log line above is written even when this random skip returns null.
        if (!force && !chanceOneOfX(10)) return null

        val siteVersion = fetchSiteVersion(versionUrl) ?: return null
        return if (isNewerVersion(siteVersion, getAppVersion(context))) {
            VersionInfo(siteVersion, true)
        } else {
            addlog("Nessun aggiornamento disponibile (versione attuale aggiornata)")
            if (force) VersionInfo(siteVersion, false) else null
        }
    }

    fun getAppVersion(context: Context): String {
        return try {
            // With the "0.0.0" fallback, any site version above 0.0.0 counts as newer.
            val v = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
            addlog("UpdateCheck: versione app = $v")
            v
        } catch (e: Exception) {
            addlog("UpdateHelper: errore lettura versione app: ${e.message}")
            "0.0.0"
        }
    }

    fun openDownloadPage(context: Context) {
        addlog("Apertura pagina download...")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL)).apply {
            // Needed when context is not an Activity; otherwise startActivity throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * execute() blocks, so the call runs on the IO dispatcher.
     */
    private suspend fun fetchSiteVersion(url: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).build()
            val response: Response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // An empty body parses as (0, 0, 0), which is never newer than the installed
                // version.
                val version = response.body?.string()?.trim()
                addlog("UpdateCheck: versione sito = $version")
                version
            } else {
                addlog("UpdateHelper: errore HTTP: ${response.code} ${response.message}")
                response.close()
                null
            }
        } catch (e: Exception) {
            addlog("UpdateHelper: errore HTTP: ${e.message}")
            null
        }
    }

    // Ritorna true se siteVersion e' strettamente maggiore di currentVersion
    private fun isNewerVersion(siteVersion: String, currentVersion: String): Boolean {
        return try {
            val (siteMajor, siteMinor, sitePatch) = parseVersion(siteVersion)
            val (currentMajor, currentMinor, currentPatch) = parseVersion(currentVersion)
            when {
                // Fields compare as numbers, major first, so "1.10.0" is newer than "1.9.5"; equal
                // versions return false.
                siteMajor > currentMajor -> true
                siteMajor == currentMajor && siteMinor > currentMinor -> true
                siteMajor == currentMajor && siteMinor == currentMinor && sitePatch > currentPatch -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun parseVersion(v: String): Triple<Int, Int, Int> {
        // Drops any "-suffix", then maps non-numeric parts to 0 and pads missing ones, e.g.
        // "1.4-beta" gives (1, 4, 0) and "2.x.3" gives (2, 0, 3).
        val parts = v.split("-")[0].split(".").map { it.toIntOrNull() ?: 0 }
        return Triple(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }
}
