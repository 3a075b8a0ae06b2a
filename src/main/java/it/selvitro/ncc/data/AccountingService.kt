/*
 * Serializable record of one service's amounts; slot, who, autista and prezzo take their defaults
 * when absent on decoding.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountingService(
    val id: String,
    val date: String,
    val slot: String? = null,
    val title: String,
    val who: String = "",
    val autista: String? = null,
    val prezzo: Double = 0.0,
    val incassato: Double,
    val daIncassare: Double,
    val isExternal: Boolean
)
