package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Proposta di tratta ricevuta dall'agente.
 */
@Serializable
data class AgentProposal(
    val id: String,
    val fromSlug: String,
    val fromName: String,
    val toSlug: String,
    val toName: String,
    val vehicleType: String,
    val priceTotal: Double,
    val priceNet: Double? = null,
    val agentName: String,
    val proposedAt: String? = null,
)
