/*
 * Holds the update-check state as three state flows that the UI observes, each written only
 * through its private mutable twin. checkForUpdate raises checkInProgress, records whether the
 * check was manual, stores the result of UpdateHelper.runUpdateCheck and then lowers the flag.
 * dismissUpdateDialog clears that result. The nested Factory lets a ViewModelProvider build the
 * model with a Context.
 */
package it.agap.unp7m.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import it.agap.unp7m.UpdateHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Stato del controllo aggiornamenti: l'esito (updateInfo) lo legge UpdateCheckDialog,
 * checkInProgress disabilita il pulsante di aggiornamento mentre il controllo è in corso.
 */
class UpdateViewModel(private val context: Context) : ViewModel() {
    private val _updateInfo = MutableStateFlow<UpdateHelper.VersionInfo?>(null)
    val updateInfo: StateFlow<UpdateHelper.VersionInfo?> = _updateInfo

    private val _isManualCheck = MutableStateFlow(false)
    val isManualCheck: StateFlow<Boolean> = _isManualCheck

    private val _checkInProgress = MutableStateFlow(false)
    val checkInProgress: StateFlow<Boolean> = _checkInProgress

    // La richiesta di rete di runUpdateCheck gira sul dispatcher IO, fuori dal thread della UI.
    fun checkForUpdate(manual: Boolean) {
        viewModelScope.launch {
            _checkInProgress.value = true
            // This is set before the result arrives, so whoever reads updateInfo can tell which
            // kind of check produced it.
            _isManualCheck.value = manual
            // A manual check passes force = true to the helper.
            _updateInfo.value = UpdateHelper.runUpdateCheck(context, force = manual)
            _checkInProgress.value = false
        }
    }

    fun dismissUpdateDialog() {
        _updateInfo.value = null
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = UpdateViewModel(context) as T
    }
}
