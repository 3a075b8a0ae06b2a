/*
 * Serializable wrapper for agent proposals; a missing proposals field decodes as an empty list.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentProposalsResponse(
    val proposals: List<AgentProposal> = emptyList(),
)
