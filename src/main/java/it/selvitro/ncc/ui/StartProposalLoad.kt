package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi

/** Carica le proposte degli agenti tramite [loadProposals]. */
internal suspend fun startProposalLoad(api: NccApi, proposals: MutableState<List<AgentProposal>?>) =
    loadProposals(api, proposals)
