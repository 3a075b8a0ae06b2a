package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingMonthSummary
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.NccApi

// Coroutine body that reloads the selected year with the screen's captured state.
internal suspend fun loadYearPrimary(
    years: List<String>,
    months: List<AccountingMonthSummary>,
    api: NccApi,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    yearIndex: MutableState<Int>,
    monthIndex: MutableState<Int>,
    filter: MutableState<String?>,
    response: MutableState<AccountingResponse?>,
    expandedKey: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) = loadYear(
    years, months, api, supplierMonths, yearIndex, monthIndex, filter, response, expandedKey, toast
)
