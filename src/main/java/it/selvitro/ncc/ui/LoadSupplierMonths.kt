/*
 * Adapts a supplier row to the shared month loader, passing the row's key in place of the whole
 * row.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingMonthSummary
import it.selvitro.ncc.data.AccountingYearSupplier
import it.selvitro.ncc.data.NccApi

/**
 * Only row.key is read from the row; the other arguments, including a null year, pass through
 * unchanged.
 */
internal suspend fun loadSupplierMonthsForRow(
    row: AccountingYearSupplier,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    api: NccApi,
    toast: MutableState<BkToastData?>,
    year: String?,
) = loadSupplierMonths(supplierMonths, api, toast, row.key, year)
