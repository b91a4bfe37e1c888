/*
 * Lets the user pick a file, or receive one shared or opened from another app, and checks that it
 * parses as CMS signed data with at least one signer entry. If it does, the embedded content is
 * written to the app's external files directory and, when auto open is on, handed to a viewer app.
 * MainActivity stores each incoming Intent in Compose state, and MainScreen reacts to it, or to a
 * picker result, by calling checkp7mandextract. That function runs checkp7m and then extractp7m,
 * which may call openFile. Every step appends to the top-level logText, which the screen shows,
 * while UpdateViewModel handles update checks at startup and on request.
 */
package it.agap.unp7m

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import it.agap.unp7m.ui.screens.UpdateCheckDialog
import it.agap.unp7m.ui.theme.Unp7mTheme
import it.agap.unp7m.viewmodel.UpdateViewModel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.bouncycastle.cms.CMSSignedData

/**
 * Hosts the Compose UI. The launching Intent, and any later one, is kept in observable state so
 * the screen can reprocess files without a restart.
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory hands the view model the application context, and viewModels keeps one instance
     * across configuration changes of this activity.
     */
    private val updateViewModel: UpdateViewModel by viewModels {
        UpdateViewModel.Factory(applicationContext)
    }

    /**
     * Because this is snapshot state, assigning a new Intent recomposes MainScreen with it and
     * restarts the LaunchedEffect keyed on the intent.
     */
    private var currentIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Copying the launch intent before setContent means a file shared or opened at launch is
        // processed on first composition.
        currentIntent = intent

        // Startup check passes false, while the refresh button in MainScreen passes true.
        lifecycleScope.launch {
            updateViewModel.checkForUpdate(false)
        }

        // getPreferences uses a file private to this activity. A missing key defaults to true, so
        // a first launch is dark.
        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val savedTheme = sharedPreferences.getBoolean("isDarkTheme", true)

        enableEdgeToEdge()

        setContent {
            // Seeded once from the saved value and kept across recompositions. After a recreation,
            // onCreate re-reads it from preferences.
            val isDarkTheme = remember { mutableStateOf(savedTheme) }

            Unp7mTheme(darkTheme = isDarkTheme.value) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Keyed on sharedPreferences so the lambda keeps one identity. It updates the
                    // UI state first, then persists with apply, which writes asynchronously.
                    val onThemeChanged = remember(sharedPreferences) {
                        { newTheme: Boolean ->
                            isDarkTheme.value = newTheme
                            with(sharedPreferences.edit()) {
                                putBoolean("isDarkTheme", newTheme)
                                apply()
                            }
                        }
                    }
                    
                    MainScreen(
                        isDarkTheme = isDarkTheme.value,
                        onThemeChange = onThemeChanged,
                        intent = currentIntent,
                        updateViewModel = updateViewModel
                    )
                }
            }
        }
        addlog("Applicazione avviata")
    }

    /**
     * setIntent makes later getIntent calls return the new intent. Assigning currentIntent
     * triggers MainScreen's intent effect for the new file.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        currentIntent = intent
        addlog("Ricevuto nuovo Intent (onNewIntent)")
    }
}


/**
 * The whole log as one string, readable anywhere but writable only within this file. Every addlog
 * append recomposes the log Text and restarts the autoscroll effect.
 */
var logText by mutableStateOf("")
    private set

/**
 * When true, extractp7m opens the extracted file and the success dialog is suppressed. It is not
 * persisted, so it starts as true on each process start.
 */
var AUTOOPEN by mutableStateOf(true)

/**
 * Appends one line shaped like "* yyyy-MM-dd HH:mm:ss:SSS * text" plus a newline, using the device
 * locale. A new formatter is created on every call.
 */
fun addlog(testo: String) {
    // Aggiungi un formattatore per millisecondi
    val millisdate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault())
    val rigadata = millisdate.format(Date())
    val riga = "* $rigadata * $testo\n"
    // Builds a new string and writes the state, which is what notifies the log Text and the scroll
    // effect.
    logText += riga
}

/**
 * Receives theme and intent from the activity, keeps zoom, dialog and log visibility in local
 * remembered state, and routes files from both the picker and intents into checkp7mandextract.
 */
@Composable
fun MainScreen(
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    intent: Intent?,
    updateViewModel: UpdateViewModel
) {
    val context = LocalContext.current
    // Shared between the log Text's verticalScroll and the effect that scrolls to the end on each
    // new line.
    val scrollState = rememberScrollState()
    // 1. Elenco dei valori possibili per gli SP
    val zoomLevels = listOf(12, 14, 16, 18, 20)

    // 2. Stato dell'indice (partiamo da 0, cioè 12sp)
    var currentZoomIndex by remember { mutableIntStateOf(0) }

    // 3. Valore attuale in SP (calcolato dall'indice)
    val activeSp = zoomLevels[currentZoomIndex].sp

    // Stati per gestire la visualizzazione dei pop-up di errore e informazione
    var showErrorDialog by remember { mutableStateOf(false) }
    // Set together with showErrorDialog by every onError callback. If several files fail in a row,
    // only the last message is shown.
    var errorMessage by remember { mutableStateOf("") }

    var showInfoDialog by remember { mutableStateOf(false) }
    // onSuccess always stores the message, but the dialog appears only when AUTOOPEN is false,
    // since otherwise the file is opened in another app.
    var infoMessage by remember { mutableStateOf("") }

    // Finestra di DIALOGO stile "Notifica" per errori
    if (showErrorDialog) {
        // Composed only while the flag is true; both dismissing and the button clear the flag.
        AlertDialog(
            onDismissRequest = { showErrorDialog = false },
            confirmButton = { Button(onClick = { showErrorDialog = false }) { Text("Chiudi") } },
            title = { Text("Errore") },
            text = { Text(errorMessage) }
        )
    }

    // Finestra di DIALOGO stile "Notifica" per info
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = { Button(onClick = { showInfoDialog = false }) { Text("Chiudi") } },
            title = { Text("Informazione") },
            text = { Text(infoMessage) }
        )
    }

    
    // --- Gestore Aggiornamenti ---
    UpdateCheckDialog(updateViewModel)

    // Configurazione del Selettore di File
    val filePickerLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult())
        { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The chosen document's Uri. When the result carries no data, nothing is processed and
            // nothing is logged.
            val uri = result.data?.data

            uri?.let {
                // Ottengo il nomefile del file selezionato
                val nomefile = getFileName(context, it)
                // Salvo il risultato nel log
                addlog("File selezionato: $nomefile")
                // Verifica la firma e procedi all'estrazione
                checkp7mandextract(
                    context,
                    it,
                    nomefile,
                    onError = { msg -> errorMessage = msg; showErrorDialog = true },
                    onSuccess = { msg -> infoMessage = msg; showInfoDialog = !AUTOOPEN }
                )
            }
        }
        else
            // Salva nel log la chiusura della schermata del selettore (cancelled)
            addlog("Operazione cancellata dall'utente")
    }

//****************************************** G E S T I O N E   M U L T I P L A *******************************
    LaunchedEffect(intent) {
        // Runs on first composition and again whenever a different Intent object arrives. A null
        // intent does nothing.
        if (intent == null) return@LaunchedEffect
        // Gestione file multipli
            if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // FILE MULTIPLI - TIRAMISU+ o inferiore
            val uris: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the typed overload; older versions fall back to the
                // deprecated untyped call.
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }

            // Processes the Uris one after another with the same callbacks. A missing EXTRA_STREAM
            // list gives null, and nothing happens.
            uris?.forEach { singleUri ->
                addlog("Ricevuto file multiplo da sistema")
                checkp7mandextract(
                    context, singleUri, getFileName(context, singleUri),
                    onError = { msg -> errorMessage = msg; showErrorDialog = true },
                    onSuccess = { msg -> infoMessage = msg; showInfoDialog = !AUTOOPEN }
                )
            }
        } else {
            // Gestione file singolo
            val uri = when (intent.action) {
                // ACTION_SEND carries the file in EXTRA_STREAM. Any other action, such as
                // ACTION_VIEW, uses intent.data, so a plain launcher intent with null data
                // processes nothing.
                Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                else -> intent.data
            }
            uri?.let {
                // Utilizzo un LaunchedEffect (un blocco di comandi che scatta al cambio dell'intent
                // per salvare nel log in background.
                addlog("Ricevuto file da sistema esterno") // Salva l'evento ricezione file in addLOG )
                checkp7mandextract(context, it, getFileName(context, it),
                    onError = { msg -> errorMessage = msg; showErrorDialog = true },
                    onSuccess = { msg -> infoMessage = msg; showInfoDialog = !AUTOOPEN })
            }
        }
    }

    // Ad ogni nuova riga di log scorre il testo fino in fondo, così le ultime righe restano visibili
    LaunchedEffect(logText) {
        // Skips the initial empty log. Each change restarts the effect, cancelling an animation
        // still running, and scrolls to maxValue as measured at that moment.
        if (logText.isNotEmpty()) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // Hides only the log area; addlog keeps appending while it is hidden, and the refresh button
    // sets it back to true.
    var mostraLog by remember { mutableStateOf(true) }
    // The Scaffold's padding is applied to the Column so content avoids the system bars under
    // edge-to-edge. Inside, the unweighted control row is measured first, and the remaining height
    // is split 0.15 : 0.65 : 0.125 among the info row, the log area and the bottom bar.
    Scaffold(modifier = Modifier.fillMaxSize(),
        ) { it ->
        Column(
            modifier = Modifier
                .padding(it)
                .fillMaxSize()
        ) {
            // --- SEZIONE 1: INFO (Peso 0.15) ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.15f)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween, // Spinge i due elementi agli estremi
                verticalAlignment = Alignment.CenterVertically // Allinea tutto al centro verticale
            ) {

                // GRUPPO A SINISTRA: Icona + Testo
                // Lo avvolgiamo in una Row per tenerli vicini tra loro
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the image as decorative for accessibility.
                    Image(
                        painter = painterResource(id = R.drawable.icon),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp)
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                    // Follows the zoom level, with line height four sp larger; for example, at
                    // 12sp the line height is 16sp.
                    Text(
                        text = "Unp7m droid 1.0\n(c) 2026 Mario Rossi\nsee http://apps.example",
                        fontSize = activeSp,
                        lineHeight = (zoomLevels[currentZoomIndex] + 4).sp
                    )
                }

                // GRUPPO A DESTRA: Update + IconButton

                Row(
                    modifier = Modifier
                        .padding(8.dp), // Un po' di spazio attorno
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("update", fontSize = 8.sp)
                    Spacer(modifier = Modifier.width(4.dp))
                    // 1. Osserviamo lo stato di caricamento direttamente qui
                    val isChecking by updateViewModel.checkInProgress.collectAsState()
                    // checkInProgress is collected as state so the button is disabled while a
                    // check runs, preventing overlapping checks. Pressing it passes true and
                    // re-shows the log.
                    IconButton(
                        onClick = {
                            updateViewModel.checkForUpdate(true)
                            // Se abbiamo nascosto il log, facciamolo riapparire per dare feedback
                            mostraLog = true
                        },
                        // 2. Disabilitiamo il bottone mentre cerca
                        enabled = !isChecking,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Update",
                            tint = androidx.compose.ui.graphics.Color.Gray
                        )
                    }
                }
            }

            // --- SEZIONE 2: RIGA ORIZZONTALE DI CONTROLLO ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp, horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center, // Centra lo switch in ogni cella
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("theme", fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    // onThemeChange updates the activity's theme state and saves it; the log
                    // records "Scuro" for dark and "Chiaro" for light.
                    Switch(
                        checked = isDarkTheme,
                        onCheckedChange = {
                            onThemeChange(it); addlog("Tema: ${if (it) "Scuro" else "Chiaro"}")
                        })
                }
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center, // Centra lo switch in ogni cella
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("auto open", fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    // Writes the global flag, which affects only extractions that start
                    // afterwards.
                    Switch(
                        checked = AUTOOPEN,
                        onCheckedChange = {AUTOOPEN = it; addlog("Auto Open: $it")})
                }
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center, // Centra lo switch in ogni cella
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("log", fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    // Toggling swaps the log Box for an equally weighted Spacer, so the bottom bar
                    // keeps its position.
                    Switch(
                        checked = mostraLog,
                        onCheckedChange = {
                            mostraLog = it; addlog("Log: ${if (it) "Visibile" else "Nascosto"}")
                        })
                }
            }

            // --- SEZIONE 3: AREA PRINCIPALE (Peso 0.65) ---
            if (mostraLog) {
                // CASO VERO: Mostra il Log
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.65f)
                        .padding(8.dp)
                ) {
                    // Fills the Box and scrolls with the shared scrollState. The full log string
                    // is laid out again on every change.
                    Text(
                        text = logText,
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState),
                        fontSize = activeSp
                    )
                }
            } else {
                // CASO FALSO: Mostra uno spazio vuoto
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.65f)
                )
            }

            // --- SEZIONE 4: BARRA INFERIORE (Peso 0.125) ---
            BottomAppBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.125f),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentPadding = PaddingValues(0.dp)
            ) {
                // Dividiamo in 3 parti uguali (Peso 1 ciascuna)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly, // Spazio uniforme ai lati e tra loro
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Colonna 1: RECENTI
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The recenti and download buttons both launch the same document picker;
                        // they differ only in icon and label.
                        IconButton(
                            onClick = { launchP7MPicker(filePickerLauncher) },
                            modifier = Modifier.size(40.dp)
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.recents),
                                contentDescription = "recenti"
                            )
                        }
                        Text("recenti", fontSize = 10.sp)
                    }

                    // Colonna 2: DOWNLOAD
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        IconButton(
                            onClick = { launchP7MPicker(filePickerLauncher) },
                            modifier = Modifier.size(40.dp)
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.download),
                                contentDescription = "download"
                            )
                        }
                        Text("download", fontSize = 10.sp)
                    }

                    // Colonna 3: ZOOM
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Cycles through the five levels; from index 4 (20sp), adding 1 gives 5,
                        // and 5 % 5 = 0, which returns to 12sp.
                        IconButton(
                            onClick = {
                                // 1. Aumentiamo l'indice ciclicamente
                                currentZoomIndex =
                                    (currentZoomIndex + 1) % zoomLevels.size

                                // 2. (Opzionale) Registriamo il cambiamento nel log
                                addlog("Zoom: ${zoomLevels[currentZoomIndex]} dp")
                            },
                            modifier = Modifier.size(40.dp)
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.zoom),
                                contentDescription = "zoom"
                            )
                        }
                        Text("zoom", fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
//Configurazione del Selettore di File
fun launchP7MPicker(launcher: ActivityResultLauncher<Intent>) {
    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits choices to documents that can be opened
    // as streams. The broad type is required for the intent, while EXTRA_MIME_TYPES narrows the
    // list to the three types given.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        // Suggerisce i MIME type più probabili
        putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf(
                "application/pkcs7-mime",
                "application/x-pkcs7-mime",
                "application/octet-stream"
            )
        )
    }
    // The result arrives in filePickerLauncher's callback in MainScreen.
    launcher.launch(intent)
}
// Ricava il nome del file dall'URI
fun getFileName(context: Context, uri: Uri): String {
    // For content URIs, the provider's DISPLAY_NAME is used. getColumnIndexOrThrow throws if that
    // column is absent, and nothing here catches it.
    var result: String? = null
    if (uri.scheme == "content") {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                result =
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
        }
    }
    // Se non c'è un nome visualizzato si usa l'ultima parte del percorso
    if (result == null) {
        // Fallback for other schemes or a missing name: "/storage/x/doc.pdf.p7m" yields
        // "doc.pdf.p7m", and a path with no slash (cut = -1) is kept whole.
        result = uri.path
        val cut = result?.lastIndexOf('/')
        // cut is null only when the path was null; then result stays null, and the function
        // returns "file_sconosciuto".
        if (cut != -1) result = result?.substring(cut?.plus(1) ?: 0)
    }
    // Se result è ancora null restituiamo "file_sconosciuto"
    return result ?: "file_sconosciuto"
}

// Verifica che il file sia un P7M e, se valido, procede all'estrazione. Utilizziamo
// log per la registrazione
fun checkp7mandextract(
    context: Context,
    uri: Uri,
    fileName: String, // estratto dal main
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
) {
    try {
        // Both stages catch their own exceptions, so this outer catch only sees what escapes them,
        // such as a failure in addlog or in the callbacks.
        addlog("Inizio elaborazione: $fileName")
        // False covers every rejection alike: a null stream, unparsable data, zero signers or an
        // exception, so the user sees one generic message.
        if (checkp7m(context, uri)) {
        addlog("Verifica firma completata")
        // Extraction reports success only through onSuccess; its own failures are logged but never
        // reach onError.
        extractp7m(context, uri, fileName, onSuccess)
        }
    else {
            addlog("ERRORE: Il file non è un P7M valido.")
            onError("Il file non è un P7M valido.")
        }
    } catch (e: Exception) {
        // e.message can be null, which produces "Eccezione: null".
        val messaggioErrore = "Eccezione: ${e.message}"
        addlog("ERRORE: $messaggioErrore")
        onError(messaggioErrore)
    }
}


// Controlla che il file sia un CMS firmato con almeno un firmatario
fun checkp7m(context: Context, uri: Uri): Boolean {
    return try {
        // use closes the stream, and a null stream yields false through the elvis operator. The
        // result depends only on parsing succeeding and at least one signer entry existing; the
        // signatures themselves are not checked here.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            // Crea l'oggetto dati firmati direttamente dallo stream
            val signedData = CMSSignedData(inputStream)

            // Recuper le informazioni sui firmatari
            val signers = signedData.signerInfos.signers

            // Verifica se c'è almeno un firmatario
            !signers.isEmpty()
        } ?: false
    } catch (e: Exception) {
        // The exception is logged and turned into false, so checkp7mandextract reports it as an
        // invalid file rather than as an exception.
        addlog("Errore checkp7m: ${e.message}")
        false
    }
}


// Se il nome del file non possiede un'estensione la recuperiamo dal contenuto estratto
// e registriamo tutto nel log
fun extractp7m(context: Context, uri: Uri, fileName: String, onSuccess: (String) -> Unit) {
    try {
        // Opens and parses the Uri a second time, independently of checkp7m. A null stream skips
        // everything silently, including onSuccess.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val signedData = CMSSignedData(inputStream)
            // The encapsulated signed content, read as a byte array, becomes the output file's
            // bytes.
            val originalContent = signedData.signedContent.content as ByteArray

            var targetName = fileName
            // The check ignores case, but the cut keeps the original case: "Fattura.PDF.P7M"
            // becomes "Fattura.PDF".
            if (targetName.lowercase().endsWith(".p7m")) {
                targetName = targetName.substring(0, targetName.length - 4)
            }

            // Content sniffing runs only when no dot is left; "doc.p7m" becomes "doc" and is
            // sniffed, while "a.b" is kept as is.
            if (!targetName.contains(".")) {
                // The first five bytes, decoded as UTF-8, are compared with the XML and PDF
                // prefixes. Content shorter than five bytes gives an empty header that matches
                // neither.
                val header = if (originalContent.size >= 5)
                    String(originalContent.take(5).toByteArray(), Charsets.UTF_8) else ""

                // The first three bytes as uppercase hex joined by spaces. A negative byte formats
                // as two digits, so -1 becomes "FF", and the JPEG start FF D8 FF matches exactly.
                val magicBytes = if (originalContent.size >= 3)
                    originalContent.take(3).joinToString(" ") { "%02X".format(it) } else ""

                // When no pattern matches, the extension is empty and the name stays bare; only a
                // matched extension is logged.
                val knownExtension = when {
                    header.startsWith("<?xml") -> ".xml"
                    header.startsWith("%PDF-") -> ".pdf"
                    magicBytes == "FF D8 FF" -> ".jpg"
                    else -> ""
                }

                targetName += knownExtension
                if (knownExtension.isNotEmpty()) addlog("Estensione rilevata: $knownExtension")
            }

            // Usa getExternalFilesDir per isolare il file; si tiene solo il nome, senza percorso
            val outputFile = File(context.getExternalFilesDir(null), File(targetName).name)

            // File(targetName).name drops any directory part, so the file lands directly in the
            // app-specific external directory. FileOutputStream truncates, so an existing file
            // with the same name is overwritten.
            FileOutputStream(outputFile).use { it.write(originalContent) }

            // The message uses outputFile.name, which can differ from the logged targetName when
            // the name contained path separators.
            val successMsg = "File estratto in: ${outputFile.name}"
            addlog("File salvato: $targetName")

            // Called before the file is opened; in MainScreen it shows the info dialog only when
            // AUTOOPEN is false.
            onSuccess(successMsg)

            // Passiamo 'context' quando chiamiamo la funzione
            if (AUTOOPEN) openFile(context, outputFile)
        }
    } catch (e: Exception) {
        // Failures stop here and are only logged; no dialog is shown for them.
        addlog("Errore estrazione: ${e.message}")
    }
}

/**
 * getUriForFile needs a FileProvider registered under the package name plus ".provider" with a
 * path covering the file; otherwise it throws, and the catch logs it.
 */
fun openFile(context: Context, file: File) {
    try {
        // 1. Otteniamo l'URI provider usando il 'context' passato
        val authority = context.packageName + ".provider"
        // Qui avviene l'uso di FileProvider
        val fileUri = FileProvider.getUriForFile(context, authority, file)

        // 2. Prepariamo l'intent
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Determina il tipo del file
            val mimeType = context.contentResolver.getType(fileUri) ?: "*/*"
            setDataAndType(fileUri, mimeType)
            // The read grant lets the chosen app read the content URI; without it, the receiving
            // app could not open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        }

        // 3. Usiamo context.startActivity
        context.startActivity(Intent.createChooser(intent, "Apri con..."))
        // Logged once startActivity returns; this means the chooser was requested, not that any
        // app opened the file.
        addlog("Apertura file richiesta")
    } catch (e: Exception) {
        // Any failure building the URI or starting the chooser ends here and is only logged.
        addlog("Errore apertura: ${e.message}")
    }
}
