package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.BatchPricingData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccTwoPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- BATCH CONTENT -------------------------------------------------------------

// Contenuto dell'item: selezione partenze e destinazioni e prezzi.
@Composable
private fun LazyItemScope.batchPricingItem(
    data: BatchPricingData?,
    api: NccApi,
    selectedDepartures: MutableState<Set<String>>,
    selectedDestinations: MutableState<Set<String>>,
    departureInput: MutableState<String>,
    destinationInput: MutableState<String>,
    expanded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    loadedBatch: MutableState<BatchPricingData?>,
) {
    // A null batch is either still loading or failed; loading decides which.
    if (data == null) {
        if (isLoading(loading)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 80.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = BkColor.azure,
                    strokeWidth = 2.5.dp,
                )
            }
        } else {
            // Keyed on api, so the retry lambda stays the same across recompositions until api
            // changes; a retry writes its result into the same loading, errorMessage and
            // loadedBatch states.
            NccErrorState(
                title = "Impossibile caricare le localit\u00E0",
                body = errorOf(errorMessage),
                onRetry = remember(api) {
                    { loadBatchLocations(loading, api, loadedBatch, errorMessage) }
                },
                modifier = Modifier.padding(top = 40.dp),
            )
        }
        // Returning here keeps the tree and both panes from ever being built without data.
        return
    }

    // Keyed on data.locations so the tree is rebuilt only when the locations change, not on every
    // selection or text edit.
    val tree = remember(data.locations) { buildBatchTree(data.locations) }

    // Both selectors share one tree but keep separate selection sets, so a location can be picked
    // as both departure and destination.
    NccTwoPane(
        ratio = 0.5f,
        gap = 20.dp,
        rail = {
            val departures = departuresOf(selectedDepartures)
            val onDeparturesChange = remember(selectedDepartures) {
                { value: Set<String> -> setDepartures(selectedDepartures, value) }
            }
            TreeSelector(
                id = "1",
                title = "Partenze",
                regions = tree,
                selected = departures,
                onSelectionChange = onDeparturesChange,
            )

            val destinations = destinationsOf(selectedDestinations)
            val onDestinationsChange = remember(selectedDestinations) {
                { value: Set<String> -> setDestinations(selectedDestinations, value) }
            }
            TreeSelector(
                id = "2",
                title = "Destinazioni",
                regions = tree,
                selected = destinations,
                onSelectionChange = onDestinationsChange,
            )
        },
        main = {
            val departureText = departureOf(departureInput)
            val destinationText = destinationOf(destinationInput)
            val expandedNow = isExpanded(expanded)
            val onDepartureChange = remember(departureInput) {
                { value: String -> setDeparture(departureInput, value) }
            }
            val onDestinationChange = remember(destinationInput) {
                { value: String -> setDestination(destinationInput, value) }
            }
            val onToggle = remember(expanded) {
                { setExpanded(expanded, !isExpanded(expanded)) }
            }
            PriceSection(
                departure = departureText,
                destination = destinationText,
                expanded = expandedNow,
                onDepartureChange = onDepartureChange,
                onDestinationChange = onDestinationChange,
                onToggle = onToggle,
            )
        },
    )
}

// Avvia l'operazione sui dati del batch in una coroutine dello scope.
private fun retryBatchLoad(
    scope: CoroutineScope,
    api: NccApi,
    selectedDepartures: MutableState<Set<String>>,
    selectedDestinations: MutableState<Set<String>>,
    departureInput: MutableState<String>,
    destinationInput: MutableState<String>,
    expanded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    loadedBatch: MutableState<BatchPricingData?>,
    reloadRequested: MutableState<Boolean>,
) {
    // launch returns at once; the load runs in the scope and is cancelled with it, so callers must
    // not expect state to be updated on return.
    scope.launch {
        // Named arguments matter here because several parameters share a type (two
        // MutableState<String>, two MutableState<Set<String>>), so swapping positions would still
        // compile.
        loadBatchPricing(
            api = api,
            selectedDepartures = selectedDepartures,
            selectedDestinations = selectedDestinations,
            departureInput = departureInput,
            destinationInput = destinationInput,
            expanded = expanded,
            loading = loading,
            errorMessage = errorMessage,
            loadedBatch = loadedBatch,
            requestReload = reloadRequested,
        )
    }
}
