package it.selvitro.ncc.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

private class PagerWindowCollector(
    private val pagerState: PagerState,
    private val selectedDateState: MutableState<LocalDate>,
) : FlowCollector<Int> {
    /**
     * Page 1 is the centre of a three-page window; pages 0 and 2 are the neighbours.
     */
    override suspend fun emit(page: Int) {
        // Leaving the centre page shifts the date window and recentres the pager.
        if (page != 1) {
            // The date shift must happen before recentring so page 1 shows the new date once
            // scrolling ends.
            selectedDateState.value = shiftWindow(selectedDateState.value, page)
            pagerState.scrollToPage(1)
        }
    }
}
