/*
 * UI tests for pricing a tour departure. openUnpricedDeparture shows the tours screen, expands the
 * first tour card, opens its Da Napoli departure and waits for the pricing form. departure() reads
 * that departure back from backend.state. One test saves a net price and checks that it is stored,
 * made active and priced for clients. The other checks that an empty price cannot be saved.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ToursScreenTest : DispatchScreensTestBase() {
    /**
     * first throws if the exp-1 tour or its da-napoli departure is missing.
     */
    private fun departure() = backend.state.tours.first { it.experienceId == "exp-1" }.departures.first { it.slug == "da-napoli" }

    /** Opens the first tour and its "Da Napoli" departure, not priced yet. */
    private fun ComposeUiTest.openUnpricedDeparture() {
        show { ToursScreen(api = api, onBack = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("tours-card-toggle")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithTag("tours-card-toggle").onFirst().performClick()
        onNodeWithText("Da Napoli").performClick()
        waitForText("Prezza partenza")
    }

    @Test
    fun priceATourDeparture() = runComposeUiTest {
        openUnpricedDeparture()
        // The first editable field in the form takes the sedan net price.
        onAllNodes(hasSetTextAction())[0].performTextInput("300")
        onNodeWithContentDescription("Salva e pubblica").performClick()
        waitUntil(timeoutMillis = 10_000) { departure().sedanNet == 300.0 }
        assertTrue(departure().active)
        waitForText("Prezzo aggiornato — è già online sul sito")
        // The list reloads after the save and shows the new price.
        waitForText("€300")
        // The client price follows the screen's rule, net × 1,2.
        val priced = runBlocking { api.tours() }.tours.first { it.experienceId == "exp-1" }.departures.first { it.slug == "da-napoli" }
        // A net of 300 × 1.2 gives the 360 client total that the api returns.
        assertEquals(360.0, priced.sedanTotal)
    }

    @Test
    fun anUnpricedDepartureNeedsAPrice() = runComposeUiTest {
        openUnpricedDeparture()
        onNodeWithContentDescription("Salva e pubblica").assertIsNotEnabled()
        // Nothing was saved, so sedanNet is still null.
        assertEquals(null, departure().sedanNet)
    }
}
