/*
 * Suspends while passing a first-page load, with the shared list, cursor, generation and error
 * states, to loadFirstPage.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi

/** Reloads the first page of bookings as a refresh. */
suspend fun reloadFirstPage(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    moreErrorMessage: MutableState<String?>,
    generation: MutableState<Int>,
    bookings: MutableState<List<ServiceCard>>,
    nextCursor: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    // Every argument keeps the order it arrived in; the trailing literal true is the only one not
    // supplied by the caller.
    loadFirstPage(api, isLoading, moreErrorMessage, generation, bookings, nextCursor, errorMessage, true)
}
