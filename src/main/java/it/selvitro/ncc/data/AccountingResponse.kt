/*
 * Holds an accounting payload decoded with kotlinx.serialization; every field has a default, so
 * JSON missing any key still decodes.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Lists default to empty, while the month detail and year summary default to null and need null
 * checks by callers.
 */
@Serializable
data class AccountingResponse(
    val suppliers: List<SupplierCard> = emptyList(),
    val months: List<AccountingMonthSummary> = emptyList(),
    val monthDetail: AccountingMonthDetail? = null,
    val dues: List<AccountingDue> = emptyList(),
    val years: List<String> = emptyList(),
    val yearSummary: AccountingYearSummary? = null,
    val yearBySupplier: List<AccountingYearSupplier> = emptyList()
)
