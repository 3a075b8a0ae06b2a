package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.design.NccErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val PRICING_PLACEHOLDER: List<RouteRow> = emptyList()

/**
 * Sends a confirm or reject decision for one proposal and updates the screen state from the
 * outcome. decidingProposal holds a single id, so a second decision started before the first ends
 * overwrites it.
 */
private fun decideProposal(
    scope: CoroutineScope,
    api: NccApi,
    decidingProposal: androidx.compose.runtime.MutableState<String?>,
    proposals: androidx.compose.runtime.MutableState<List<AgentProposal>?>,
    toast: androidx.compose.runtime.MutableState<BkToastData?>,
    preferences: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    pairs: androidx.compose.runtime.MutableState<List<RouteRow>?>,
    catalog: androidx.compose.runtime.MutableState<RoutesResponse?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    didRestoreRegion: androidx.compose.runtime.MutableState<Boolean>,
    expandedRegions: androidx.compose.runtime.MutableState<Set<String>>,
    proposal: AgentProposal,
    confirm: Boolean,
) {
    scope.launch {
        // Marks the proposal as in flight for the UI; the finally block always clears it, on
        // success, failure or cancellation.
        decidingProposal.value = proposal.id
        try {
            api.decideAgentProposal(id = proposal.id, confirm = confirm)
            // The proposal is dropped locally only after the API call returns. A null list stays
            // null instead of becoming empty.
            proposals.value = proposals.value?.filterNot { it.id == proposal.id }
            toast.value = BkToastData(
                message = if (confirm) {
                    "Tratta confermata: il prezzo è online."
                } else {
                    "Proposta rifiutata."
                },
                tone = if (confirm) BkChipTone.Ok else BkChipTone.Neutral,
            )
            // Only a confirmation changes the price list, so only it reloads prices. showLoading =
            // false keeps the current list on screen during the reload.
            if (confirm) {
                loadPrices(
                    preferences = preferences,
                    isLoading = isLoading,
                    api = api,
                    pairs = pairs,
                    catalog = catalog,
                    errorMessage = errorMessage,
                    didRestoreRegion = didRestoreRegion,
                    expandedRegions = expandedRegions,
                    showLoading = false,
                )
            }
        } catch (exception: Exception) {
            // On failure the proposal stays in the list so the user can try again, and the toast
            // falls back to a generic text when the exception has no message.
            toast.value = BkToastData(
                message = exception.message ?: "Operazione non riuscita",
                tone = BkChipTone.Danger,
            )
        } finally {
            decidingProposal.value = null
        }
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun LazyItemScope.pricesListItem(
    pairs: List<RouteRow>?,
    searchQuery: MutableState<String>,
    selectedRegions: MutableState<Set<String>>,
    expandedRegions: MutableState<Set<String>>,
    preferences: SharedPreferences,
    scope: CoroutineScope,
    api: NccApi,
    didRestoreRegion: MutableState<Boolean>,
    onBack: () -> Unit,
    proposals: MutableState<List<AgentProposal>?>,
    decidingProposal: MutableState<String?>,
    catalog: MutableState<RoutesResponse?>,
    hiddenRegions: MutableState<Set<String>>,
    sheetMode: MutableState<PricingSheetMode?>,
    isLoading: MutableState<Boolean>,
    pairsState: MutableState<List<RouteRow>?>,
    errorMessage: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    pendingProposal: MutableState<AgentProposal?>,
) = when {
    // Loaded pairs win over isLoading, so a refresh keeps showing the existing list instead of the
    // shimmer.
    pairs != null -> {
        // Rejection is sent straight away, while review only stores the proposal in
        // pendingProposal. refreshPrices runs during composition, and its result is passed as
        // onRefresh.
        PricesContent(
            pairs = pairs,
            searchQuery = searchQuery.value,
            onSearchQueryChange = { searchQuery.value = it },
            selectedRegions = selectedRegions.value,
            onToggleRegion = { region ->
                selectedRegions.value = if (selectedRegions.value.contains(region)) {
                    // Assigns a new set rather than changing it in place, so the state holds a new
                    // value each time a region is toggled.
                    selectedRegions.value - region
                } else {
                    selectedRegions.value + region
                }
            },
            locations = catalog.value?.locations.orEmpty(),
            expandedRegions = expandedRegions.value,
            onExpandedRegionsChange = {
                persistExpandedRegions(preferences, expandedRegions, it)
            },
            hiddenRegions = hiddenRegions.value,
            onAddPrice = { sheetMode.value = PricingSheetMode.Add },
            onEditPrice = { row ->
                sheetMode.value = PricingSheetMode.Edit(row)
            },
            onRefresh = refreshPrices(
                scope,
                api,
                hiddenRegions,
                preferences,
                isLoading,
                pairsState,
                catalog,
                errorMessage,
                didRestoreRegion,
                expandedRegions,
                toast,
            ),
            pendingProposals = proposals.value.orEmpty(),
            decidingProposalId = decidingProposal.value,
            onReviewProposal = { proposal ->
                pendingProposal.value = proposal
            },
            onRejectProposal = { proposal ->
                decideProposal(
                    scope = scope,
                    api = api,
                    decidingProposal = decidingProposal,
                    proposals = proposals,
                    toast = toast,
                    preferences = preferences,
                    isLoading = isLoading,
                    pairs = pairsState,
                    catalog = catalog,
                    errorMessage = errorMessage,
                    didRestoreRegion = didRestoreRegion,
                    expandedRegions = expandedRegions,
                    proposal = proposal,
                    confirm = false,
                )
            },
            onBack = onBack,
        )
    }
    // The placeholder list is empty. Null callbacks and reduced alpha keep the shimmer visible but
    // not interactive.
    isLoading.value -> {
        // Shimmer: use the same PricesContent composable with placeholder data (no hardcoded UI).
        PricesContent(
            pairs = PRICING_PLACEHOLDER,
            searchQuery = "",
            onSearchQueryChange = {},
            selectedRegions = emptySet(),
            onToggleRegion = {},
            locations = emptyList(),
            expandedRegions = setOf("Altre località"),
            onExpandedRegionsChange = {},
            hiddenRegions = emptySet(),
            onAddPrice = null,
            onEditPrice = null,
            onRefresh = null,
            contentModifier = Modifier.alpha(0.4f),
        )
    }
    else -> {
        // Reached only when pairs is null and nothing is loading. Retry calls loadPrices with its
        // default loading behaviour.
        NccErrorState(
            title = "Impossibile caricare il listino",
            message = errorMessage.value,
            onRetry = {
                loadPrices(
                    preferences = preferences,
                    isLoading = isLoading,
                    api = api,
                    pairs = pairsState,
                    catalog = catalog,
                    errorMessage = errorMessage,
                    didRestoreRegion = didRestoreRegion,
                    expandedRegions = expandedRegions,
                )
            },
            modifier = Modifier.padding(top = 40.dp),
        )
    }
}
