/*
 * Reloads accounting after a supplier change by delegating to loadAccounting with silentRefresh
 * set to true. Its call matches the month-change and refresh reloads word for word, so each copy
 * must be kept in step by hand.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingMonthSummary
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments are forwarded positionally, so their order must match loadAccounting's parameters.
 */
internal suspend fun reloadAccountingAfterSupplierChange(
    months: List<AccountingMonthSummary>,
    years: List<String>,
    api: NccApi,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    isLoading: MutableState<Boolean>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    response: MutableState<AccountingResponse?>,
    expandedKey: MutableState<String?>,
    scope: CoroutineScope,
    toast: MutableState<BkToastData?>,
    errorMessage: MutableState<String?>,
) = loadAccounting(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage, silentRefresh = true)
