/*
 * Pairs a day label with the accounting services grouped under it.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.AccountingService

data class AccountingDayGroup(val day: String, val items: List<AccountingService>)
