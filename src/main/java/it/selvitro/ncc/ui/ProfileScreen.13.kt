package it.selvitro.ncc.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehiclePhoto
import it.selvitro.ncc.data.VehicleUpsertBody
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccSheetScaffold
import kotlinx.coroutines.launch

/**
 * Sheet for both adding (existing null) and editing a vehicle; title, button label and initial
 * field values follow from that.
 */
@Composable
fun VehicleFormSheet(
    existing: VehicleCard?,
    onDismiss: () -> Unit,
    onSubmit: suspend (body: VehicleUpsertBody) -> String,
    onUploadPhoto: suspend (vehicleId: String, uri: String, kind: String) -> VehiclePhoto,
    onDeletePhoto: suspend (vehicleId: String, photoId: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no key, so fields are seeded from existing once; a different existing passed
    // later does not reset them.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val plate = remember { mutableStateOf(existing?.plate ?: "") }
    val vehicleType = remember { mutableStateOf(existing?.vehicleType ?: "sedan") }
    val seats = remember { mutableStateOf(existing?.seats ?: 4) }
    val status = remember { mutableStateOf(existing?.status ?: "available") }
    // Anno + polizza e scadenze polizza, bollo, revisione (null = non impostata).
    val year = remember { mutableStateOf(existing?.year?.toString() ?: "") }
    val policyNumber = remember { mutableStateOf(existing?.insurancePolicyNumber ?: "") }
    val insuranceExpiry = remember { mutableStateOf(existing?.insuranceExpiry) }
    val bolloExpiry = remember { mutableStateOf(existing?.bolloExpiry) }
    val revisioneExpiry = remember { mutableStateOf(existing?.revisioneExpiry) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Foto esistenti (backend) — in add mode parte vuota.
    val photos = remember { mutableStateOf(existing?.photos ?: emptyList()) }
    // Foto di copertina corrente.
    val localUri = remember { mutableStateOf<String?>(existing?.photoUrl) }
    // The default kind "cover" is passed to onPhotoPicked with each picked image.
    val photoKind = remember { mutableStateOf("cover") }
    val uploading = remember { mutableStateOf<String?>(null) }
    // Scadenza in modifica nel date picker; null = dialog chiuso.
    val editingExpiry = remember { mutableStateOf<ExpiryField?>(null) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        onPhotoPicked(existing, scope, photoKind, context, onUploadPhoto, uploading, photoError, photos, localUri, uri)
    }
    NccSheetScaffold(
        title = if (existing == null) "Aggiungi veicolo" else "Modifica veicolo",
        onDismiss = onDismiss,
        footer = {
            NccButton(
                if (existing == null) "Aggiungi" else "Salva modifiche",
                style = NccButtonStyle.Navy,
                loading = submitting.value,
                enabled = vehicleFormValid(name.value, plate.value) && !submitting.value,
                testTag = "vehicle-save",
                onClick = {
                    scope.launch {
                        // Setting this disables the save button until the request ends, so
                        // repeated taps cannot send a second upsert.
                        submitting.value = true
                        error.value = null
                        // Any failure from onSubmit is caught and its message shown in error; the
                        // sheet is dismissed only on success.
                        runCatching {
                            // Year stays text while editing and is parsed only here: " 2019 "
                            // becomes 2019, while "" or "abc" becomes null. The policy number is
                            // trimmed too.
                            onSubmit(
                                VehicleUpsertBody(
                                    name = name.value, plate = plate.value,
                                    vehicleType = vehicleType.value, seats = seats.value, status = status.value,
                                    year = year.value.trim().toIntOrNull(),
                                    insurancePolicyNumber = policyNumber.value.trim(),
                                    insuranceExpiry = insuranceExpiry.value,
                                    bolloExpiry = bolloExpiry.value,
                                    revisioneExpiry = revisioneExpiry.value,
                                ),
                            )
                        }.onSuccess { onDismiss() }
                            .onFailure { error.value = it.message }
                        // Reached after both success and failure, so the button is re-enabled for
                        // a retry.
                        submitting.value = false
                    }
                },
            )
        },
    ) {
        vehicleFormSheetBody(existing, photoLauncher, scope, onDeletePhoto, name, plate, vehicleType, seats, status, year, policyNumber, insuranceExpiry, bolloExpiry, revisioneExpiry, photos, localUri, uploading, editingExpiry, photoError, photoKind, error, this)
    }
}
