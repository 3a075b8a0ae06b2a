package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.DriverUpsertBody
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSegmented
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccTextField
import kotlinx.coroutines.launch

/**
 * Each pair is the value sent in the body, then its label; the form's "driver" default must stay
 * among these values.
 */
private val DRIVER_ROLES = listOf("driver" to "Autista", "assistenza" to "Assistenza", "both" to "Entrambi")

// ─── Driver form sheet (shared by add/edit) ─────────────────────────────────

private val DRIVER_STATUSES = listOf("available" to "Disponibile", "sick" to "Ammalato", "on_leave" to "In ferie")

@Composable
private fun DriverFormSheet(
    card: DriverCard?,
    onDismiss: () -> Unit,
    onSubmit: suspend (DriverUpsertBody) -> String,
) {
    val scope = rememberCoroutineScope()
    // Keyed only to first composition, so a different card passed while the sheet is open does not
    // reset the fields.
    var name by remember { mutableStateOf(card?.name ?: "") }
    var phone by remember { mutableStateOf(card?.phone ?: "") }
    var role by remember { mutableStateOf(card?.role ?: "driver") }
    var status by remember { mutableStateOf(card?.status ?: "available") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val title = if (card == null) "Aggiungi autista" else "Modifica autista"

    NccSheetScaffold(
        title = title,
        onClose = onDismiss,
        footer = {
            val label = if (card == null) "Aggiungi" else "Salva modifiche"
            val onSubmitBtn: () -> Unit = remember(scope, onSubmit, onDismiss) {
                {
                    // Set before launching so the button turns disabled and shows loading at once,
                    // blocking a second submit.
                    saving = true
                    error = null
                    scope.launch {
                        try {
                            // The fields are read through their state holders when the click runs,
                            // so the remembered lambda still sends the current values.
                            onSubmit(DriverUpsertBody(name, phone, role, status))
                            // Closes only on success; on failure the sheet stays open with the
                            // entered values.
                            onDismiss()
                        } catch (e: Exception) {
                            // Clearing the flag re-enables the button so the user can retry.
                            saving = false
                            error = "Errore. Riprova."
                        }
                    }
                }
            }
            NccButton(
                label = label,
                onClick = onSubmitBtn,
                variant = NccButtonStyle.Navy,
                loading = saving,
                enabled = driverFormValid(name) && !saving,
                testTag = "driver-save",
            )
        },
    ) {
        NccTextField(
            label = "Nome", value = name, onValueChange = { name = it },
            placeholder = "Nome e cognome", testTag = "driver-name",
        )
        NccTextField(
            label = "Telefono", value = phone, onValueChange = { phone = it },
            placeholder = "Es. 3391234567",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NccSectionTitle("Ruolo")
            NccSegmented(options = DRIVER_ROLES, selected = role, onChange = { role = it })
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NccSectionTitle("Stato")
            NccSegmented(options = DRIVER_STATUSES, selected = status, onChange = { status = it })
        }
        // Shown only after a failed submit, and cleared when the next attempt starts.
        error?.let { NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it) }
    }
}
