package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi

/**
 * Initial load shows cached requests at once when available (no skeleton), passing forceRefresh
 * false, while they are fetched again.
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
