/*
 * Gives callers outside composition the same next-page call that the anchor row makes, forwarding
 * every shared state to loadMore unchanged.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.CoroutineScope

/** Pagination: loads the next page of bookings. */
fun loadMoreBookings(
    scope: CoroutineScope,
    nextCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    moreErrorMessage: MutableState<String?>,
    generation: MutableState<Int>,
    api: NccApi,
    bookings: MutableState<List<ServiceCard>>,
) {
    // The function is not suspend, so it returns as soon as loadMore returns.
    loadMore(scope, nextCursor, isLoadingMore, moreErrorMessage, generation, api, bookings)
}
