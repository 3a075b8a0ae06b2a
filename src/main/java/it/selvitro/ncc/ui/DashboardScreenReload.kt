package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.StatsData

private suspend fun reloadDashboard(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    period: MutableState<StatsPeriod>,
    stats: MutableState<StatsData?>,
    errorMessage: MutableState<String?>,
) {
    // initial = true is always passed, and the selected period is given as state.
    dashboardScreenLoad(api, isLoading, period, stats, errorMessage, initial = true)
}
