package it.selvitro.ncc.ui

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDates
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.nccDatePickerColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- Header: selettore data + refresh ---------------------------------------------------

@Composable
private fun PlanningHeaderActions(
    onMenu: () -> Unit,
    scope: CoroutineScope,
    store: PlanningStore,
) {
    NccPushHeader(
        title = "Planning",
        onMenu = onMenu,
        subtitle = "Servizi",
    ) {
        NccSquareIconButton(NccIcons.arrowClockwise, { planningRefresh(scope, store) }, "Aggiorna", testTag = "planning-refresh")
    }
}

private fun planningRefresh(
    scope: CoroutineScope,
    store: PlanningStore,
) {
    // Runs in the caller's scope, so the click returns at once and the refresh ends if that scope
    // is cancelled.
    scope.launch { refreshPlanning(store) }
}

// Closes the date picker and moves the planning to the picked day.
private fun planningHeaderPick(
    store: PlanningStore,
    state: MutableState<Boolean>,
    date: LocalDate,
) {
    state.value = false
    store.goTo(date)
}

// --- Date picker bottom sheet -----------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlanningDatePickerSheet(
    date: LocalDate,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // Remembered with no key, so the initial selection comes from the first composition's date;
    // later changes to date do not reset it while the sheet stays shown.
    val state = remember {
        // The picker works on UTC-midnight millis, so the day is converted at UTC to keep the same
        // calendar day in any device zone.
        DatePickerState(
            locale = NccDates.locale,
            initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
    }
    NccSheetScaffold(
        title = "",
        onDismiss = onDismiss,
        footer = {
            val confirmDate = {
                val millis = state.selectedDateMillis
                if (millis != null) {
                    // Read back at UTC to match the conversion above; a local zone could shift the
                    // picked day by one.
                    val picked =
                        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    onPick(picked)
                } else {
                    // With no day selected, confirming just closes the sheet and the planning
                    // stays where it was.
                    onDismiss()
                }
            }
            NccButton(
                text = "Conferma",
                onClick = confirmDate,
                style = NccButtonStyle.Navy,
            )
        },
    ) {
        DatePicker(
            state = state,
            colors = nccDatePickerColors(),
            title = null,
            headline = null,
            showModeToggle = false,
        )
    }
}
