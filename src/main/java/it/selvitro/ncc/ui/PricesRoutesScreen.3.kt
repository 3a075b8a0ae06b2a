package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

private fun readRoutes(state: MutableState<List<RouteRow>?>): List<RouteRow>? = state.value
private fun readResponse(state: MutableState<RoutesResponse?>): RoutesResponse? = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readErrorText(state: MutableState<String?>): String? = state.value
private fun readSheetMode(state: MutableState<PricingSheetMode>): PricingSheetMode = state.value
private fun readFilters(state: MutableState<Set<String>>): Set<String> = state.value
private fun readToast(state: MutableState<BkToastData?>): BkToastData? = state.value
private fun readSearch(state: MutableState<String>): String = state.value
private fun readHidden(state: MutableState<Set<String>>): Set<String> = state.value
private fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value
private fun readRestored(state: MutableState<Boolean>): Boolean = state.value
private fun setRestored(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun setIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readProposals(state: MutableState<List<AgentProposal>>): List<AgentProposal> = state.value
private fun readNote(state: MutableState<String?>): String? = state.value
private fun readProposal(state: MutableState<AgentProposal?>): AgentProposal? = state.value

// Fetches prices and routes in parallel. When a first attempt fails and no routes are
// loaded yet, it waits and retries once; otherwise the error message is shown.
private suspend fun loadPricesRoutes(
    prefs: SharedPreferences,
    loading: MutableState<Boolean>,
    api: NccApi,
    routes: MutableState<List<RouteRow>?>,
    response: MutableState<RoutesResponse?>,
    errorText: MutableState<String?>,
    restoredRegions: MutableState<Boolean>,
    selectedRegions: MutableState<Set<String>>,
    isFirstLoad: Boolean,
    isRetry: Boolean = false,
) {
    // Only the first load raises the spinner, so later refreshes keep the current list on screen.
    if (isFirstLoad) setLoading(loading, true)
    try {
        val (nextRoutes, nextResponse) = coroutineScope {
            val pricingRequest = async { api.pricing() }
            val routesRequest = async { api.routes() }
            // Both requests run at once; if either throws, coroutineScope cancels the other and
            // nothing below updates, so routes and response are never left out of step.
            pricingRequest.await().pairs to routesRequest.await()
        }
        setRoutes(routes, nextRoutes)
        setResponse(response, nextResponse)
        setError(errorText, null)

        // The flag is set before the lookup, so the saved region is restored at most once, even if
        // a later load fetches it again.
        if (!readRestored(restoredRegions)) {
            setRestored(restoredRegions, true)
            val region = prefs.getString("lastRegion", null)
            // The restored region is added to the current selection rather than replacing it.
            pricingRegionToRestore(pricingRegionGroups(nextRoutes, nextResponse.locations), region)
                ?.let { setSelected(selectedRegions, readSelected(selectedRegions) + it) }
        }
        setLoading(loading, false)
    } catch (error: Exception) {
        // The retry runs once, and only while no routes have ever loaded. A failed refresh with
        // data on screen shows the error at once.
        if (!isRetry && readRoutes(routes) == null) {
            delay(1500)
            loadPricesRoutes(
                prefs,
                loading,
                api,
                routes,
                response,
                errorText,
                restoredRegions,
                selectedRegions,
                isFirstLoad,
                isRetry = true,
            )
            // The retry has already set the error and loading state, so returning keeps this call
            // from overwriting them.
            return
        }
        // This fallback text is used when the exception carries no message.
        setError(errorText, error.message ?: "Errore di caricamento.")
        setLoading(loading, false)
    }
}
