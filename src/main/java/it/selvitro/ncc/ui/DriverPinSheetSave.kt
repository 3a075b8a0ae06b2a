/*
 * Saves the entered PIN through onSave and closes the sheet on success. A thrown exception shows
 * its message, or a fixed fallback when the message is null.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

/** Salvataggio del PIN in DriverPinSheet. */
internal suspend fun DriverPinSheetSaveInternal(
    onSave: suspend (String) -> Unit,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    pin: MutableState<String>,
) {
    isSaving.value = true
    saveError.value = null
    try {
        onSave(pin.value)
        onDismiss()
    } catch (e: Exception) {
        saveError.value = e.message ?: "Salvataggio non riuscito."
    } finally {
        // This runs after either outcome, so the saving flag is cleared in both cases.
        isSaving.value = false
    }
}
