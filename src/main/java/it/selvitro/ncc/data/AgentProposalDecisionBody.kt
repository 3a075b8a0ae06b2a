package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Body della decisione sulla proposta agente.
 */
@Serializable
data class AgentProposalDecisionBody(
    val id: String,
    val action: String,
)
