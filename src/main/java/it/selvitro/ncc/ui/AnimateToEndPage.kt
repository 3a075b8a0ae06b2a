/*
 * Suspends while the pager animates its scroll to page index 2.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.animateToEndPage() {
    animateScrollToPage(2)
}
