package it.selvitro.ncc.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/**
 * Waits for [matcher] while a loading spinner may show: its endless animation never lets the
 * test go idle, so the clock is driven by hand until the content is there.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitPastSpinner(matcher: SemanticsMatcher) {
    mainClock.autoAdvance = false
    try {
        waitUntil(timeoutMillis = 30_000) {
            mainClock.advanceTimeBy(100)
            onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        throw AssertionError("${matcher.description} not shown:\n" + onRoot(useUnmergedTree = true).printToString(), e)
    }
    mainClock.autoAdvance = true
}
