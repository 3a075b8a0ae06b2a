package it.selvitro.ncc.ui

import it.selvitro.ncc.data.ClientRow
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.operatorClients

/**
 * Loads the operator's clients, leaving out archived ones.
 *
 * Best-effort: any failure returns an empty list rather than throwing.
 */
private suspend fun loadOperatorClients(api: NccApi): List<ClientRow> = runCatching {
    // The archived filter sits inside runCatching, so a failure anywhere, fetch or filter, yields
    // an empty list, never a partial one.
    operatorClients(api).clients.filter { !it.archived }
}.getOrElse { emptyList() }
