package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * esito di una proposta in blocco: quante tratte sono state create, quante saltate perché già
 * esistenti, quante saltate per Roma, e i mezzi referenziati mancanti.
 */
@Serializable
data class BatchProposeResult(
    val ok: Boolean,
    val error: String? = null,
    val created: Int = 0,
    val skippedExisting: Int = 0,
    val skippedRome: Int = 0,
    val missingVehicles: List<String> = emptyList(),
)
