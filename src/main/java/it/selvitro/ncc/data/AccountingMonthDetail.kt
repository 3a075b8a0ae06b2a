package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// Dettaglio contabilita' mensile.
@Serializable
data class AccountingMonthDetail(
    val month: String,
    val label: String,
    val count: Int,
    val prezzo: Double,
    val incassato: Double,
    val commissioni: Double = 0.0,
    val daIncassare: Double,
    val services: List<AccountingService> = emptyList(),
)
