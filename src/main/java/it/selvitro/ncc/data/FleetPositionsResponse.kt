package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Risposta con l'elenco delle posizioni dei driver della flotta.
 */
@Serializable
data class FleetPositionsResponse(
    val positions: List<FleetPosition>,
)
