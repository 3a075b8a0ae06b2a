package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.TourCatalogEntry

/**
 * Parses both price fields, then hands them to onSubmit. A null callback result means success, and
 * any other string is shown as the error. A field that fails pricingParse is passed on as a null
 * price.
 */
private suspend fun submitTourPrices(
    onSubmit: suspend (
        Double?,
        Double?,
    ) -> String?,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
) {
    // Clears the previous error before submitting so a stale message does not stay visible while
    // the new attempt runs.
    isSubmitting.value =
        true
    errorMessage.value =
        null
    val sedanValue =
        sedanNet.value.pricingParse()
    val minivanValue =
        minivanNet.value.pricingParse()
    val result =
        onSubmit(
            sedanValue,
            minivanValue,
        )
    // Resets the flag whether the call succeeded or failed.
    isSubmitting.value =
        false
    // Only a non-null result is an error message to show
    if (result != null) {
        errorMessage.value =
            result
    }
}

private suspend fun reloadTours(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>>,
    operatorRegion: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    // Always shows the loading indicator, unlike silent refreshes.
    api.loadTours(
        isLoading = isLoading,
        tours = tours,
        operatorRegion = operatorRegion,
        errorMessage = errorMessage,
        showLoading = true,
    )
}
