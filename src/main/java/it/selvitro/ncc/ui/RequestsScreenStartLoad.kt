package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi

/**
 * Initial load reuses cached requests when available, passing forceRefresh false so opening the
 * screen needs no network call.
 */
suspend fun requestsScreenStartLoad(
    cache: RequestsCache,
    api: NccApi,
    onOpenCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    requestsScreenLoad(cache, api, onOpenCountChanged, isLoading, errorMessage, forceRefresh = false)
}
