package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.flow.FlowCollector

// Reloads the requests (without forcing a refresh) each time a new count is emitted.
class RequestsScreenOpenCountCollector(
    private val cache: RequestsCache,
    private val api: NccApi,
    private val onOpenCountChanged: (Int) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : FlowCollector<Int> {
    /**
     * Each emitted count triggers a full load that suspends the collector, so a new emission is
     * not handled until the previous load returns.
     */
    override suspend fun emit(value: Int) {
        requestsScreenLoad(cache, api, onOpenCountChanged, isLoading, errorMessage, forceRefresh = false)
    }
}
