/*
 * Holds fixed Compose content for an error dialog, an extracted-file dialog and three icons, each
 * stored once as a lambda value so every reference reuses the same instance.
 */
package it.agap.unp7m

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivity {
  /**
   * Takes a RowScope receiver, so it can only be invoked from code that supplies a row scope.
   */
  val errorConfirmButton: @Composable RowScope.() -> Unit = { Text("OK") }

  val errorTitle: @Composable () -> Unit = { Text("Errore P7M") }

  val extractedTitle: @Composable () -> Unit = { Text("File Estratto") }

  /**
   * Reuses the download drawable but fixes it at 20 dp, while downloadIcon keeps the Icon's
   * default size.
   */
  val updateIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.download), contentDescription = "update", 
    modifier = Modifier.size(20.dp), )
}

val recentsIcon: @Composable () -> Unit = { Icon(painter = painterResource(id = R.drawable.recents), contentDescription = "recenti", ) }

val downloadIcon: @Composable () -> Unit = { Icon(painter = painterResource(id = R.drawable.download), contentDescription = "download", ) }

val zoomIcon: @Composable () -> Unit = { Icon(painter = painterResource(id = R.drawable.zoom), contentDescription = "zoom", ) }

val extractedConfirmButton: @Composable RowScope.() -> Unit = { Text("OK") }
}
