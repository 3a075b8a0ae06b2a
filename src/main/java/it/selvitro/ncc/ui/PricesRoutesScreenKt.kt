package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PricingToggleBody
import it.selvitro.ncc.data.PricingUpsertBody
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun toggle(
    scope: CoroutineScope, api: NccApi, togglingIds: MutableState<Set<String>>,
    prefs: SharedPreferences, isLoading: MutableState<Boolean>, pairs: MutableState<List<RouteRow>>,
    catalog: MutableState<RoutesResponse?>, errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>, expandedRegions: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>, row: RouteRow,
) {
    scope.launch {
        togglingIds.value = togglingIds.value + row.id
        try {
            api.togglePricing(PricingToggleBody(row.fromSlug, row.toSlug, !row.active))
            load(prefs, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, false)
            // row was captured before the toggle, so row.active is the previous state, not the
            // reloaded one.
            toast.value = toggleToast(row.active)
        } catch (t: Exception) {
            toast.value = BkToastData(t.message ?: "Operazione non riuscita", BkChipTone.Danger)
        } finally {
            // In finally so the row always leaves the in-progress set, whether the call succeeds
            // or throws.
            togglingIds.value = togglingIds.value - row.id
        }
    }
}

/**
 * Returns null on success, otherwise the error message for the caller to show.
 */
private suspend fun submit(
    api: NccApi, state: MutableState<PricingSheetMode?>, preferences: SharedPreferences,
    isLoading: MutableState<Boolean>, pairs: MutableState<List<RouteRow>>,
    catalog: MutableState<RoutesResponse?>, errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>, expandedRegions: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>, body: PricingUpsertBody,
): String? =
    try {
        val response = api.savePricing(body)
        // Cleared only after the save returns. On failure the mode is left as it was and the
        // message is returned instead.
        state.value = null
        load(preferences, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, false)
        toast.value = saveToast(response.status)
        null
    } catch (t: Exception) {
        t.message ?: "Salvataggio non riuscito"
    }

internal suspend fun loadProposals(api: NccApi, state: MutableState<List<AgentProposal>>) {
    try {
        val res = api.agentProposals()
        state.value = res.proposals
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation still propagates instead
        // of being swallowed as a failed load.
        throw e
    } catch (_: Exception) {
        // Best-effort: mi resto con l'ultima lista nota, mai un errore visibile.
    }
}
