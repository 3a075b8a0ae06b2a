package it.selvitro.ncc.ui

import it.selvitro.ncc.data.AccountingMonthSummary

/**
 * Navigation state for the month-detail drill-down: the filter key, the supplier name and the
 * [AccountingMonthSummary] being shown.
 */
internal data class MonthDrillTarget(
    val filterKey: String,
    val supplierName: String,
    val month: AccountingMonthSummary,
)
