/*
 * Checks the insights screen's content and its recovery from a failed load. The first test waits
 * for a route that only seeded races carry, then checks the section headings and, through
 * api.dispatchInsights, the count of closed races and the route ranking. The second stops the
 * backend, restarts it with restartBackend and loads again through the retry button.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.dispatchInsights
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InsightsScreenTest : DispatchScreensTestBase() {

    @Test
    fun showsRecentlyClosedRacesAndTheRouteCards() = runComposeUiTest {
        show { InsightsScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        // Only the seeded races go to Roma Fiumicino: the placeholder has none.
        waitForText("Roma Fiumicino", substring = true)
        nodes(hasText("SCADUTA")).onFirst().assertExists()
        nodes(hasText("VINTA DA TE")).onFirst().assertExists()
        node(hasText("Tratte più aggiudicate")).assertExists()
        node(hasText("Tratte più richieste")).assertExists()
        node(hasText("Tratte con meno offerte")).assertExists()
        // Five races, as the list's title says; the most contested route is not "bassa concorrenza".
        val insights = runBlocking { api.dispatchInsights() }
        assertEquals(5, insights.recentClosed.size)
        // The busiest route is ranked by avgOffers, with a null average counted as 0.0.
        val busiest = insights.mostRequested.maxBy { it.avgOffers ?: 0.0 }
        assertTrue(insights.fewestOffers.none { it.route == busiest.route })
    }

    @Test
    fun failedLoadShowsTheErrorAndItsRetryLoads() = runComposeUiTest {
        backend.stop()
        show { InsightsScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Impossibile caricare le statistiche")
        // The backend is restarted before the retry, so the click hits a running server; "Vinte da
        // te" is taken to show that the load succeeded.
        restartBackend()
        node(hasText("Riprova")).performClick()
        waitForText("Vinte da te")
    }
}
