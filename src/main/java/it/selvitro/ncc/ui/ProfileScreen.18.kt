/*
 * Holds private lookup tables that pair fixed machine keys with Italian display labels, one for
 * driver roles and one for driver availability statuses. Each table is an ordered list of pairs
 * rather than a map, so anything iterating it sees the entries in declaration order, and a key's
 * label is found by matching the first element.
 */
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
 * "both" is a separate third key rather than a combination of the other two, so any code matching
 * roles must handle it explicitly.
 */
private val DRIVER_ROLES = listOf("driver" to "Autista", "assistenza" to "Assistenza", "both" to "Entrambi")

// ─── Driver form sheet (shared by add/edit) ─────────────────────────────────

private val DRIVER_STATUSES = listOf("available" to "Disponibile", "sick" to "Ammalato", "on_leave" to "In ferie")
