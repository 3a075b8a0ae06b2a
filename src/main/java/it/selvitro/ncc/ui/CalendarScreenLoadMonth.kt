/*
 * Reloads the month held in displayedMonth by passing it, with the shared cache, API, error and
 * loading states, to calendarScreenLoad.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi

import java.time.LocalDate

private suspend fun loadMonth(
    monthCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    displayedMonth: MutableState<LocalDate>,
) {
    // displayedMonth is read once here, so later changes to it do not affect this load.
    calendarScreenLoad(monthCache, api, errorMessage, isLoading, displayedMonth.value, true)
}
