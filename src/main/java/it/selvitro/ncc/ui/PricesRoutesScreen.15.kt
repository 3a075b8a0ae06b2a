package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.RouteLocation
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun ColumnScope.originPickerContent(
    locations: List<RouteLocation>,
    selectedOriginSlug: MutableState<String>,
    onSelect: () -> Unit,
) {
    LocationItems(locations) { slug ->
        selectedOriginSlug.value = slug
        onSelect()
    }
}

// Destinations are limited to those reachable from the currently selected origin.
@Composable
private fun ColumnScope.destinationPickerContent(
    locations: List<RouteLocation>,
    selectedOriginSlug: MutableState<String>,
    selectedDestinationSlug: MutableState<String>,
    onSelect: () -> Unit,
) {
    // Reading the origin state here ties the destination list to the current origin, so picking a
    // new origin rebuilds these choices on the next recomposition.
    val choices = destinationOptions(locations, selectedOriginSlug.value)
    LocationItems(choices) { slug ->
        selectedDestinationSlug.value = slug
        onSelect()
    }
}

// Menu items grouped by section, each section under an uppercase heading.
@Composable
private fun LocationItems(
    locations: List<RouteLocation>,
    onSelect: (String) -> Unit,
) {
    // Sections appear in the order pricingLocationSections returns them, and a heading is drawn
    // even when its section has no locations.
    pricingLocationSections(locations).forEach { (sectionTitle, sectionLocations) ->
        NccText(
            sectionTitle.uppercase(),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
            style = nccTextStyle(size = 12f, weight = FontWeight.Bold, color = BkColor.muted, letterSpacing = 0.6f),
        )
        sectionLocations.forEach { location ->
            DropdownMenuItem(
                text = { NccText(location.name, style = nccTextStyle(size = 16f, color = BkColor.ink)) },
                onClick = { onSelect(location.slug) },
            )
        }
    }
}

@Composable
private fun GrossHint(text: String) {
    NccText(
        text,
        modifier = Modifier.padding(start = 2.dp),
        style = nccTextStyle(size = 13f, weight = FontWeight.Medium, color = BkColor.muted),
    )
}

/**
 * Replaces the whole list with incoming; existing rows are not kept or combined.
 */
private fun MutableState<List<RouteRow>>.applyMergeRows(incoming: List<RouteRow>) {
    value = incoming
}

private fun MutableState<RoutesResponse?>.applyRoutesResponse(response: RoutesResponse) {
    value = response
}

private fun MutableState<String>.setRegionFilter(value: String) {
    this.value = value
}

/**
 * The given set replaces the current one, so callers pass the full updated set.
 */
private fun MutableState<Set<String>>.setExpandedRegions(value: Set<String>) {
    this.value = value
}

private fun MutableState<Set<String>>.setActiveRoutes(value: Set<String>) {
    this.value = value
}

private fun MutableState<List<AgentProposal>>.setAgentProposals(value: List<AgentProposal>) {
    this.value = value
}

private fun MutableState<String>.setProposalFilter(value: String) {
    this.value = value
}

/**
 * Null is accepted here and clears the selection.
 */
private fun MutableState<AgentProposal?>.setSelectedProposal(value: AgentProposal?) {
    this.value = value
}

private fun MutableState<String>.setSelectedOriginSlug(value: String) {
    this.value = value
}

private fun MutableState<String>.setSelectedDestinationSlug(value: String) {
    this.value = value
}

private fun MutableState<String>.setPriceInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setNoteInput(value: String) {
    this.value = value
}

/**
 * Internal rather than private, so only this setter is reachable from other files in the module.
 */
internal fun MutableState<String>.setSaveMessage(value: String) {
    this.value = value
}

private fun MutableState<String>.setSearchText(value: String) {
    this.value = value
}

/**
 * Takes a non-null value only, so clearing the toast has to assign null to the state directly.
 */
private fun MutableState<BkToastData?>.setToastData(value: BkToastData) {
    this.value = value
}

private fun MutableState<PricingSheetMode>.setPricingSheetMode(value: PricingSheetMode) {
    this.value = value
}

private fun MutableState<Set<String>>.setLocalitySelection(value: Set<String>) {
    this.value = value
}
