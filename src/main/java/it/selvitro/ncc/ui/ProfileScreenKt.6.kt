/*
 * Defines the fixed choices for vehicle type and vehicle status as top-level constants. Both are
 * private, so only code in this same file can read them.
 */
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
 * Holds four lowercase type keys with no display labels, so the key text itself is the only value
 * available for each type. List order is kept when iterated, with "wagon" first and "bus" last.
 */
private val VEHICLE_TYPES = listOf("wagon", "sedan", "van", "bus")

/**
 * Each pair maps a status key (first) to a short Italian label (second). Finding a label means
 * scanning the list for a matching first, and a key not among these four finds none.
 */
private val VEHICLE_STATUSES = listOf(
    "active" to "Attivo",
    "under_verification" to "Verifica",
    "suspended" to "Sospeso",
    "admin_locked" to "Bloccato"
)
