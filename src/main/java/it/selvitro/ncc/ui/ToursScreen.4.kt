package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture
import it.selvitro.ncc.data.TourPriceBody
import it.selvitro.ncc.design.NccErrorState
import kotlinx.coroutines.delay

private fun toursValue(state: MutableState<List<TourCatalogEntry>?>): List<TourCatalogEntry>? {
    return state.value
}

private fun regionValue(state: MutableState<String?>): String? {
    return state.value
}

private fun loadingValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorValue(state: MutableState<String?>): String? {
    return state.value
}

private fun priceTargetValue(state: MutableState<TourPriceTarget?>): TourPriceTarget? {
    return state.value
}

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? {
    return state.value
}

private fun selectedValue(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

/**
 * Loads the catalogue. If the first call fails while nothing is shown yet, it retries once instead
 * of showing an error at once.
 */
private suspend fun load(
    api: NccApi,
    loading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>?>,
    region: MutableState<String?>,
    error: MutableState<String?>,
    showLoading: Boolean,
    lastAttempt: Boolean = false,
) {
    if (showLoading) setLoading(loading, true)
    try {
        val r = api.tours()
        setTours(tours, r.tours)
        setRegion(region, r.operatorRegion)
        setError(error, null)
    } catch (e: Exception) {
        // A failure after data is already on screen, or on the retry, only sets the error and
        // keeps any list shown.
        if (lastAttempt || toursValue(tours) != null) setError(error, e.message ?: "Errore di caricamento.")
        else {
            // Nothing loaded yet: wait and try once more; the retry clears the loading flag itself.
            delay(1500)
            load(api, loading, tours, region, error, showLoading, lastAttempt = true)
            return
        }
    }
    // Reached on success or after an error is set, so the loading flag is cleared even when this
    // call did not raise it.
    setLoading(loading, false)
}

/**
 * Returns null on success, or a message for the caller to show on failure.
 */
private suspend fun submit(
    api: NccApi,
    priceTarget: MutableState<TourPriceTarget?>,
    loading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>?>,
    region: MutableState<String?>,
    error: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    target: TourPriceTarget,
    price: Double?,
    altPrice: Double?,
): String? = try {
    api.saveTourPrice(
        TourPriceBody(
            experienceId = target.tour.experienceId,
            slug = target.departure.slug,
            prezzoBase = price,
            prezzoAltro = altPrice,
        ),
    )
    // The target is cleared only after the save succeeds, so a failed save keeps it for another
    // attempt.
    setPriceTarget(priceTarget, null)
    // Silent reload keeps the current list visible. Load failures are caught inside load, so they
    // never reach this catch.
    load(api, loading, tours, region, error, showLoading = false)
    setToast(toast, BkToastData("Prezzo aggiornato — è già online sul sito", BkChipTone.Ok))
    null
} catch (e: Exception) {
    e.message ?: "Salvataggio non riuscito"
}

private fun LazyListScope.toursItem(
    tours: List<TourCatalogEntry>?,
    selected: MutableState<Set<String>>,
    api: NccApi,
    region: MutableState<String?>,
    priceTarget: MutableState<TourPriceTarget?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    toursState: MutableState<List<TourCatalogEntry>?>,
) {
    item("tours") {
        // Loaded data wins over the loading flag, so a refresh never swaps the list for the
        // placeholder.
        when {
            tours != null -> ToursContent(
                tours = tours,
                region = regionValue(region),
                selected = selectedValue(selected),
                onToggleSelect = remember(selected) {
                    {
                            // Removes the key if selected, otherwise adds it.
                            k: String ->
                        setSelected(
                            selected,
                            if (selectedValue(selected).contains(k)) selectedValue(selected) - k else selectedValue(
                                selected
                            ) + k
                        )
                    }
                },
                onBook = remember { { t: TourCatalogEntry, d: TourDeparture -> setPriceTarget(priceTarget, TourPriceTarget(t, d)) } },
            )

            // Placeholder rows are dimmed and get null callbacks, so they cannot be selected or
            // booked.
            loadingValue(loading) -> ToursContent(
                tours = TOURS_PLACEHOLDER,
                region = null,
                selected = emptySet(),
                onToggleSelect = null,
                onBook = null,
                modifier = Modifier.alpha(0.4f),
            )

            else -> NccErrorState(
                title = "Impossibile caricare i tour",
                message = errorValue(error),
                onRetry = remember(api) { suspend { load(api, loading, toursState, region, error, showLoading = true) } },
                modifier = Modifier.padding(top = 40.dp),
            )
        }
    }
}
