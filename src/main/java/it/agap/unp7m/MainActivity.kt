package it.agap.unp7m

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import it.agap.unp7m.ui.theme.Unp7mTheme
import it.agap.unp7m.viewmodel.UpdateViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The application context is passed so the ViewModel does not keep a destroyed activity alive
     * across configuration changes.
     */
    private val updateViewModel: UpdateViewModel by viewModels {
        UpdateViewModel.Factory(applicationContext)
    }

    /**
     * Held as Compose state so MainScreen recomposes when onNewIntent replaces the intent while
     * the activity stays alive.
     */
    private var currentIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentIntent = intent

        lifecycleScope.launch {
            updateViewModel.checkForUpdate(false)
        }

        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        // With no saved choice, the app starts in dark theme.
        val savedTheme = sharedPreferences.getBoolean("isDarkTheme", true)

        enableEdgeToEdge()

        setContent {
            val isDarkTheme = remember { mutableStateOf(savedTheme) }

            Unp7mTheme(darkTheme = isDarkTheme.value) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Keyed on sharedPreferences so MainScreen gets the same lambda on every
                    // recomposition.
                    val onThemeChanged = remember(sharedPreferences) {
                        { newTheme: Boolean ->
                            isDarkTheme.value = newTheme
                            with(sharedPreferences.edit()) {
                                putBoolean("isDarkTheme", newTheme)
                                // apply() writes in the background, so toggling never blocks the
                                // UI thread.
                                apply()
                            }
                        }
                    }
                    
                    MainScreen(
                        isDarkTheme = isDarkTheme.value,
                        onThemeChanged = onThemeChanged,
                        currentIntent = currentIntent,
                        updateViewModel = updateViewModel
                    )
                }
            }
        }
        addlog("Applicazione avviata")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, a later getIntent() would still return the launch intent.
        setIntent(intent)
        currentIntent = intent
        addlog("Ricevuto nuovo Intent (onNewIntent)")
    }
}
