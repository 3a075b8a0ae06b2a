/*
 * Reloads the requests with forceRefresh set to true, unlike the start load and the open-count
 * collector, which both pass false.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi

suspend fun requestsScreenForceLoad(
    cache: RequestsCache,
    api: NccApi,
    onOpenCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    requestsScreenLoad(cache, api, onOpenCountChanged, isLoading, errorMessage, forceRefresh = true)
}
