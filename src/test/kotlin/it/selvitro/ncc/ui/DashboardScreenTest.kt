/*
 * Checks the dashboard's week/month switch, its two navigation callbacks and its error state.
 * Expected numbers come from calling api.stats directly before rendering, so the tests follow
 * whatever the seed produces. Navigation is checked by recording the callbacks' arguments in local
 * variables.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest : DispatchScreensTestBase() {
    /**
     * Both texts must be on one node, which works on the default merged tree where a tile's label
     * and count merge, so a count shown elsewhere does not match.
     */
    private fun ridesTile(count: Int): SemanticsMatcher = hasText("Corse") and hasText(count.toString())

    @Test
    fun switchesBetweenWeekAndMonth() = runComposeUiTest {
        val week = runBlocking { api.stats("week") }
        val month = runBlocking { api.stats("month") }
        // Switching periods proves nothing if both periods have the same ride count, so the seed
        // is checked first.
        assertNotEquals(week.ridesCount, month.ridesCount)
        show { DashboardScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(ridesTile(week.ridesCount)).fetchSemanticsNodes().isNotEmpty() }
        node(hasText("Mese")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(ridesTile(month.ridesCount)).fetchSemanticsNodes().isNotEmpty() }
        node(hasText("Settimana")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(ridesTile(week.ridesCount)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun driverRowOpensConsuntivoAndReviewsCardOpensReviews() = runComposeUiTest {
        // Takes the first month row with a driver id, since onOpenDriver is expected to receive an
        // id and a name.
        val row = runBlocking { api.stats("month") }.byDriver!!.first { it.driverId != null }
        var opened: Pair<String, String>? = null
        var reviews = 0
        show {
            DashboardScreen(api = api, onBack = {}, contentPadding = PaddingValues(), onOpenDriver = { id, name -> opened = id to name }, onOpenReviews = { reviews++ })
        }
        // Switches to the month so the rows on screen match the month stats fetched above.
        node(hasText("Mese")).performClick()
        waitForText(row.name!!)
        node(hasText(row.name!!)).performScrollTo().performClick()
        assertEquals(row.driverId to row.name, opened)
        node(hasTestTag("dashboard-reviews-card")).performScrollTo().performClick()
        assertEquals(1, reviews)
    }

    @Test
    fun failedLoadShowsTheErrorWithRetry() = runComposeUiTest {
        // Stopping before rendering makes the first load fail; zero "Corse" nodes shows that no
        // tiles are drawn next to the error.
        backend.stop()
        show { DashboardScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Impossibile caricare le statistiche")
        node(hasText("Riprova")).assertExists()
        onAllNodes(hasText("Corse")).assertCountEquals(0)
    }
}
