package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Voce di regolamento tra il driver e una controparte.
 */
@Serializable
data class SettlementRow(
    val id: String,
    val counterpartKey: String,
    val counterpartName: String,
    val direction: String,
    val amount: Double,
    val note: String? = null,
    val settledOn: String,
)
