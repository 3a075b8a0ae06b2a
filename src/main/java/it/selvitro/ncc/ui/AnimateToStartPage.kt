/*
 * Suspends while the pager animates its scroll back to page index 0.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.animateToStartPage() {
    animateScrollToPage(0)
}
