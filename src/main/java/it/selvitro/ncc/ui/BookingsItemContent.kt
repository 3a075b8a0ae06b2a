/*
 * Composes one bookings row per index of a fixed card list, and turns the row whose id equals
 * anchorId into the trigger for the next page by calling loadMore with the shared paging states.
 * Callbacks handed to BookingRow are remembered so each row keeps stable lambdas across
 * recompositions.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.CoroutineScope

/** LazyItemScope.itemContent: composes one row; the anchor row triggers loading the next page. */
class BookingsItemContent(
    private val items: List<ServiceCard>,
    private val anchorId: String?,
    private val scope: CoroutineScope,
    private val api: NccApi,
    private val onOpenRide: (ServiceCard) -> Unit,
    private val generation: MutableState<Int>,
    private val nextCursor: MutableState<String?>,
    private val isLoadingMore: MutableState<Boolean>,
    private val moreErrorMessage: MutableState<String?>,
    private val bookings: MutableState<List<ServiceCard>>,
    private val uriHandler: UriHandler,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val b = items[index]
        // Keying on anchorId and generation.value restarts the effect only when one of them
        // changes, not on every recomposition of the anchor row.
        if (b.id == anchorId) LaunchedEffect(anchorId, generation.value) {
            loadMore(scope, nextCursor, isLoadingMore, moreErrorMessage, generation, api, bookings)
        }
        val onOpen = remember(onOpenRide, b) { { onOpenRide(b) } }
        // A null or empty link becomes null, so BookingRow then gets no link handler.
        val waUrl = b.guestWaUrl?.takeIf { it.isNotEmpty() }
        // runCatching discards any openUri failure, and the trailing Unit makes the lambda return
        // Unit.
        BookingRow(
            b,
            onOpen,
            waUrl?.let { u -> remember(itemScope, uriHandler, u) { { runCatching { uriHandler.openUri(u) }; Unit } } },
        )
    }
}
