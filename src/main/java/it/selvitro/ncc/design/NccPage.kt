package it.selvitro.ncc.design

import androidx.compose.runtime.MutableState

/** Esegue [action] tenendo acceso lo stato di refresh per tutta la sua durata. */
private suspend fun refreshAction(action: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    // Set before the action starts so the indicator shows even if the action suspends at once.
    refreshing.value = true
    try {
        action()
    } finally {
        refreshing.value = false
    }
}
