package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehiclePhoto
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccDateField
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccNumberStepper
import it.selvitro.ncc.design.NccPickerField
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSegmented
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.nccTextStyle

/**
 * These keys are stored in vehicleTypeState and appear in the menu in this order. Their labels
 * come from DispatchFormat.vehicleLabel.
 */
private val VEHICLE_TYPES = listOf("wagon", "sedan", "van", "bus")

/**
 * The first value of each pair is the key stored in vehicleStatusState, such as
 * "under_verification". The second is the label that is shown.
 */
private val VEHICLE_STATUSES = listOf(
    "active" to "Attivo",
    "under_verification" to "Verifica",
    "suspended" to "Sospeso",
    "admin_locked" to "Bloccato"
)

/** Campi e foto del form veicolo. Le foto si gestiscono solo su un veicolo gia' salvato. */
@Composable
private fun ColumnScope.vehicleFormSheetContent(
    editingVehicle: VehicleCard?,
    vehicleNameState: MutableState<String>,
    vehiclePlateState: MutableState<String>,
    vehicleTypeState: MutableState<String>,
    vehicleSeatsState: MutableState<Int>,
    vehicleStatusState: MutableState<String>,
    vehicleYearState: MutableState<String>,
    vehiclePolicyNumberState: MutableState<String>,
    vehicleInsuranceExpiryState: MutableState<String>,
    vehicleBolloExpiryState: MutableState<String>,
    vehicleRevisionExpiryState: MutableState<String>,
    vehiclePhotosState: MutableState<List<VehiclePhoto>>,
    vehiclePhotoLabelOneState: MutableState<String>,
    vehiclePhotoLabelTwoState: MutableState<String>,
    vehiclePhotoLabelThreeState: MutableState<String>,
    vehiclePhotoLabelFourState: MutableState<String>,
    vehiclePhotoErrorState: MutableState<String?>,
    onPickPhoto: (String) -> Unit,
    onRemovePhoto: (VehiclePhoto) -> Unit
) {
    // Writes through these delegates land in the caller's MutableState, so the caller keeps the
    // values across recompositions.
    var vehicleNameText by vehicleNameState
    var vehiclePlateText by vehiclePlateState
    var vehicleTypeValue by vehicleTypeState
    var vehicleSeats by vehicleSeatsState
    var vehicleStatusValue by vehicleStatusState
    var vehicleYearText by vehicleYearState
    var vehiclePolicyNumber by vehiclePolicyNumberState
    var vehicleInsuranceExpiry by vehicleInsuranceExpiryState
    var vehicleBolloExpiry by vehicleBolloExpiryState
    var vehicleRevisionExpiry by vehicleRevisionExpiryState
    // These are read-only here. Photos, labels and the error change only through the caller, for
    // example in response to onPickPhoto or onRemovePhoto.
    val vehiclePhotos by vehiclePhotosState
    val vehiclePhotoLabelOne by vehiclePhotoLabelOneState
    val vehiclePhotoLabelTwo by vehiclePhotoLabelTwoState
    val vehiclePhotoLabelThree by vehiclePhotoLabelThreeState
    val vehiclePhotoLabelFour by vehiclePhotoLabelFourState
    val vehiclePhotoErrorMessage by vehiclePhotoErrorState

    NccTextField(
        label = "Nome",
        value = vehicleNameText,
        onValueChange = { vehicleNameText = it },
        placeholder = "Es. Mercedes V-Class",
        testTag = "vehicle-name"
    )
    NccFieldBox(label = "Targa") {
        NccBareTextField(
            value = vehiclePlateText,
            onValueChange = { vehiclePlateText = it.uppercase() },
            placeholder = "Es. GA 123 BK",
            style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("vehicle-plate")
        )
    }
    NccPickerField(
        label = "Tipo",
        value = DispatchFormat.vehicleLabel(vehicleTypeValue),
        menuContent = { dismiss ->
            VEHICLE_TYPES.forEach { type ->
                DropdownMenuItem(
                    text = { NccText(DispatchFormat.vehicleLabel(type)) },
                    onClick = {
                        vehicleTypeValue = type
                        dismiss()
                    }
                )
            }
        }
    )
    NccFieldBox(label = "Posti") {
        NccNumberStepper(
            value = vehicleSeats,
            onValueChange = { vehicleSeats = it },
            range = 1..16
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle("Stato")
        NccSegmented(
            options = VEHICLE_STATUSES,
            selected = vehicleStatusValue,
            onSelect = { vehicleStatusValue = it }
        )
    }

    // Dati veicolo (anno).
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 4.dp)
    ) {
        NccSectionTitle("Dati veicolo")
        NccFieldBox(label = "Anno") {
            NccBareTextField(
                value = vehicleYearText,
                onValueChange = { newValue ->
                    vehicleYearText = newValue.filter { it.isDigit() }.take(4)
                },
                placeholder = "Es. 2021",
                style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehicle-year")
            )
        }
    }

    // Assicurazione e scadenze.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 4.dp)
    ) {
        NccSectionTitle("Assicurazione e scadenze")
        NccFieldBox(label = "Numero polizza") {
            NccBareTextField(
                value = vehiclePolicyNumber,
                onValueChange = { vehiclePolicyNumber = it },
                placeholder = "Es. 1234567890",
                style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehicle-policy-number")
            )
        }
        NccDateField(
            label = "Scadenza assicurazione",
            value = vehicleInsuranceExpiry,
            onValueChange = { vehicleInsuranceExpiry = it },
            testTag = "vehicle-insurance-expiry"
        )
        NccDateField(
            label = "Scadenza bollo",
            value = vehicleBolloExpiry,
            onValueChange = { vehicleBolloExpiry = it },
            testTag = "vehicle-bollo-expiry"
        )
        NccDateField(
            label = "Scadenza revisione",
            value = vehicleRevisionExpiry,
            onValueChange = { vehicleRevisionExpiry = it },
            testTag = "vehicle-revisione-expiry"
        )
    }

    // A null editingVehicle means the form is creating a vehicle. Photos are offered only for a
    // saved one, so until then the label states and the pick/remove callbacks go unused.
    if (editingVehicle == null) {
        NccText(
            text = "Salva il veicolo, poi potrai aggiungere le foto.",
            style = nccTextStyle(13f, color = BkColor.Muted)
        )
    } else {
        VehiclePhotoSection(
            photos = vehiclePhotos,
            labelOne = vehiclePhotoLabelOne,
            labelTwo = vehiclePhotoLabelTwo,
            labelThree = vehiclePhotoLabelThree,
            labelFour = vehiclePhotoLabelFour,
            onPick = onPickPhoto,
            onRemove = onRemovePhoto
        )
    }

    // This sits outside the branch above, so a photo error stays visible even when the photo
    // section is hidden. Clearing it is up to whoever owns vehiclePhotoErrorState, because this
    // sheet only reads it.
    vehiclePhotoErrorMessage?.let {
        NccNotice(message = it, tone = NccNoticeTone.Danger, icon = Icons.Filled.Error)
    }
}
