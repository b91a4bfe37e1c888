package it.agap.unp7m.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import it.agap.unp7m.UpdateHelper
import it.agap.unp7m.viewmodel.UpdateViewModel

/**
 * Dialog per verifica aggiornamenti.
 * Mostra un dialog se c'è una nuova versione disponibile oppure,
 * in caso di verifica manuale, l'esito della verifica.
 */
@Composable
fun UpdateCheckDialog(
    viewModel: UpdateViewModel
) {
    // While updateInfo is null, no dialog is shown; each new value recomposes this function.
    val info = viewModel.updateInfo.collectAsState().value
    // This flag matters only when no newer version exists: an automatic check with no update shows
    // nothing.
    val isManual = viewModel.isManualCheck.collectAsState().value

    val context = LocalContext.current

    // Mostra un dialog solo se c'è aggiornamento
    if (info != null && info.isNewVersion) {
        // An empty onDismissRequest ignores back presses and taps outside, so this dialog closes
        // only through its buttons, which both call dismissUpdateDialog.
        AlertDialog(onDismissRequest = {},
                confirmButton = { Button(onClick = { UpdateHelper.openDownloadPage(context); viewModel.dismissUpdateDialog() }) { Text("Aggiorna") } },
                dismissButton = { TextButton(onClick = { viewModel.dismissUpdateDialog() }) { Text("Più tardi") } },
                title = { Text("Aggiornamento disponibile") },
                text = { Text("È disponibile la versione ${info.siteVersion}") })
    } else if (info != null && isManual && !info.isNewVersion) {
        // Se manuale e nessun aggiornamento, mostra un messaggio informativo.
        // getAppVersion scrive nel log: letta una volta sola, non a ogni ricomposizione, che
        // altrimenti la scrittura nel log farebbe ripartire all'infinito.
        val version = remember(info) { UpdateHelper.getAppVersion(context) }
        AlertDialog(onDismissRequest = {},
                confirmButton = { Button(onClick = { viewModel.dismissUpdateDialog() }) { Text("OK") } },
                title = { Text("Verifica aggiornamenti") },
                text = {
                    Text("App installata: $version\nVersione disponibile: ${info.siteVersion}\n\nNessun aggiornamento disponibile.")
                })
    }
}
