package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteLocation
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccSearchField
import it.selvitro.ncc.design.NccTwoPane
import it.selvitro.ncc.design.nccLayout
import kotlinx.coroutines.CoroutineScope

private fun toggleRegion(preferences: SharedPreferences, state: MutableState<Set<String>>, key: String) {
        // Toggles membership: a selected key is removed, any other key is added.
        if (selectedRegions(state).contains(key)) setSelectedRegions(state, selectedRegions(state) - key)
        else {
            setSelectedRegions(state, selectedRegions(state) + key)
            // Only opening a region records it as lastRegion. Closing one leaves the stored value
            // unchanged, even if it names the region just closed.
            preferences.edit().putString("lastRegion", key).apply()
        }
    }
private fun confirmProposal(
    proposal: AgentProposal,
    decidingState: MutableState<AgentProposal?>,
    scope: CoroutineScope,
    api: NccApi,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    successState: MutableState<String?>,
    preferences: SharedPreferences,
    pairsState: MutableState<List<RouteRow>>,
    zonesState: MutableState<List<Zone>>,
    regionsState: MutableState<List<RouteLocation>>,
    togglingState: MutableState<Set<String>>,
    proposalsState: MutableState<List<AgentProposal>>,
    refreshState: MutableState<Int>
) {
        // The proposal is passed to decideProposal directly, so clearing the deciding state first
        // does not lose it.
        setDecidingProposal(decidingState, null)
        decideProposal(scope, api, busyState, errorState, successState, preferences, pairsState, zonesState, regionsState, togglingState, proposalsState, refreshState, proposal, true)
    }
@Composable
private fun PricesContent(
    pairs: List<RouteRow>, searchText: String, onSearch: (String) -> Unit,
    expandedZones: Set<String>, onToggleZone: (String) -> Unit,
    locations: List<RouteLocation>, expandedRegions: Set<String>,
    onToggleRegion: (String) -> Unit, togglingIds: Set<String>,
    onAdd: () -> Unit, onEdit: (RouteRow) -> Unit, onToggle: (RouteRow) -> Unit,
    modifier: Modifier = Modifier,
    proposals: List<AgentProposal> = emptyList(), decidingProposal: String? = null,
    onConfirmProposal: (AgentProposal) -> Unit = {}, onRejectProposal: (AgentProposal) -> Unit = {},
    onOpenBatch: (() -> Unit)? = null
) {
    // The layout class is compared by order, so every class at or above Wide takes the two-pane
    // branch.
    val wide = nccLayout() >= NccLayoutClass.Wide
    if (wide) NccTwoPane(modifier, leadingFraction = 0.36f, gap = 24.dp,
        leading = {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                HeaderRow(wide, onAdd); if (proposals.isNotEmpty()) AgentProposalsCard(proposals, decidingProposal, wide, onConfirmProposal, onRejectProposal)
                // In the wide layout the footer sits under the header pane
                BatchEntryCard(onOpenBatch); if (wide && pairs.isNotEmpty()) FooterNote()
            }
        },
        trailing = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // With no routes at all, the search field is not shown. The empty state invites
                // adding the first route instead.
                if (pairs.isEmpty()) NccEmptyState(Icons.Outlined.Euro, "Nessuna tratta ancora",
                    Modifier.padding(top = if (wide) 40.dp else 8.dp),
                    "Aggiungi la tua prima tratta col pulsante qui sopra: imposti il netto e il prezzo cliente si calcola da solo.")
                else {
                    NccSearchField("Cerca località…", searchText, onSearch, Modifier, "pricing-search")
                    val filtered = filteredPricing(pairs, searchText)
                    // This empty state means routes exist but none matches the search. It differs
                    // from the no-routes state above.
                    if (filtered.isEmpty()) NccEmptyState(NccIcons.magnifyingglass, "Nessuna tratta trovata", subtitle = "Prova con un altro nome di località.")
                    else Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        pricingRegionGroups(filtered, locations).forEach { g ->
                            val open = searchText.isNotEmpty() || g.key in expandedRegions
                            RegionSection(g, open, { toggleRegionGroup(onToggleRegion, g) }) {
                                regionItems(g, searchText, expandedZones, togglingIds, onToggleZone, onEdit, onToggle)
                            }
                        }
                    }
                    // The footer appears only once there are routes, at the end of the list.
                    if (!wide) FooterNote()
                }
            }
        })
    else Column(modifier, verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        HeaderRow(wide, onAdd)
        if (proposals.isNotEmpty()) AgentProposalsCard(proposals, decidingProposal, wide, onConfirmProposal, onRejectProposal)
        BatchEntryCard(onOpenBatch)
        if (wide && pairs.isNotEmpty()) FooterNote()

        // With no routes at all, the search field is not shown. The empty state invites adding the
        // first route instead.
        if (pairs.isEmpty()) {
            NccEmptyState(Icons.Outlined.Euro, title = "Nessuna tratta ancora",
                subtitle = "Aggiungi la tua prima tratta col pulsante qui sopra: imposti il netto e il prezzo cliente si calcola da solo.",
                modifier = Modifier.padding(top = if (wide) 40.dp else 8.dp))
        } else {
            NccSearchField("Cerca località…", searchText, onSearch, Modifier, "pricing-search")

            val filtered = filteredPricing(pairs, searchText)
            // This empty state means routes exist but none matches the search. It differs from the
            // no-routes state above.
            if (filtered.isEmpty()) {
                NccEmptyState(NccIcons.magnifyingglass, "Nessuna tratta trovata", subtitle = "Prova con un altro nome di località.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    pricingRegionGroups(filtered, locations).forEach { g ->
                        val open = searchText.isNotEmpty() || g.key in expandedRegions
                        RegionSection(g, open, { toggleRegionGroup(onToggleRegion, g) }) {
                            regionItems(g, searchText, expandedZones, togglingIds, onToggleZone, onEdit, onToggle)
                        }
                    }
                }
            }
            // The footer appears only once there are routes, at the end of the list.
            if (!wide) FooterNote()
        }
    }
}
