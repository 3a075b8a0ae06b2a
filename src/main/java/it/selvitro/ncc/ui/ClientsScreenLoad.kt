/*
 * Reloads the client list by calling clientsScreenLoad with reset set to true, sharing the
 * loading, list and error states.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

import it.selvitro.ncc.data.ClientRow
import it.selvitro.ncc.data.NccApi

private suspend fun loadClients(
    isLoading: MutableState<Boolean>,
    api: NccApi,
    clients: MutableState<List<ClientRow>>,
    errorMessage: MutableState<String?>,
) {
    clientsScreenLoad(isLoading, api, clients, errorMessage, reset = true)
}
