/*
 * Drives the market screen's take, withdraw, accept, swap and reject actions, checking both the
 * message shown and the backend's state. listing, mine and received read single entries from
 * backend.state under its lock, and the waits poll them until the server has applied an action.
 * rides reads the operator's services for a day through the API, to see how the action changed the
 * schedule. Where an action changes data shown elsewhere, the test also checks that
 * NccDataRefresh.token grew. Changes to the seed are made under the same lock, either before
 * rendering or after the board has loaded, as each case needs.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccDataRefresh
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import stubs.backend.isoAt
import stubs.backend.nowIso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MarketScreenTest : DispatchScreensTestBase() {

    /**
     * single() fails on zero or several matches, so each id must appear exactly once in its list.
     */
    private fun listing(id: String) = synchronized(backend.state) { backend.state.board.single { it.id == id } }
    private fun mine(id: String) = synchronized(backend.state) { backend.state.myListings.single { it.id == id } }
    private fun received(id: String) = synchronized(backend.state) { backend.state.proposalsReceived.single { it.id == id } }

    /**
     * The day the seeded listings' rides fall on, computed in NCC_ROME_ZONE, which rides is
     * queried with below.
     */
    private val tomorrow = LocalDate.now(NCC_ROME_ZONE).plusDays(1).toString()
    private fun rides(day: String) = runBlocking { api.services(day) }.services

    /**
     * Waits for the tab label, opens it, then waits for an own listing's route, so the section has
     * loaded before any button is used.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.openMine() {
        waitForText("Le mie cessioni", substring = true)
        node(hasText("Le mie cessioni", substring = true)).performClick()
        waitForText("Positano → Napoli Aeroporto")
    }

    @Test
    fun takingAColleaguesRideAsksForConfirmationThenClaimsIt() = runComposeUiTest {
        // The token is read before rendering, so the later comparison counts only bumps made
        // during the test.
        val token = NccDataRefresh.token.value
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Prendo io questa corsa")
        nodes(hasText("Prendo io questa corsa")).onFirst().performClick()
        waitForText("Prendi la corsa?")
        assertEquals("open", listing("lst-1").status)
        // The confirm button's label starts with "Prendo io, a" followed by more text, hence the
        // substring match.
        node(hasText("Prendo io, a", substring = true)).performClick()
        waitUntil(timeoutMillis = 30_000) { listing("lst-1").status == "claimed" }
        waitForText("Corsa tua. Trovi il cliente nei tuoi servizi.")
        assertTrue(NccDataRefresh.token.value > token)
        // The ride leaves the board and is among the operator's services of its day.
        waitForText("Bacheca (2)")
        // The claimed ride must now be among the operator's services of that day, at its route and
        // slot time.
        assertTrue(rides(tomorrow).any { it.routeLabel == "Napoli Aeroporto → Sorrento" && it.slotTime == "15:00" })
    }

    @Test
    fun withdrawingOwnListingCancelsIt() = runComposeUiTest {
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        openMine()
        // A ride on the board is not cedibile again until its listing is withdrawn.
        assertEquals(false, rides(tomorrow).single { it.id == "s-106" }.cedibile)
        // Before this click the ride s-106 reads cedibile == false; after the withdrawal it reads
        // null.
        node(hasText("Ritira dalla bacheca")).performClick()
        waitUntil(timeoutMillis = 30_000) { mine("lst-10").status == "cancelled" }
        waitForText("Corsa ritirata.")
        assertEquals(null, rides(tomorrow).single { it.id == "s-106" }.cedibile)
    }

    @Test
    fun acceptingAReceivedProposalHandsTheRideOver() = runComposeUiTest {
        val token = NccDataRefresh.token.value
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        openMine()
        node(hasText("Accetta")).performClick()
        waitUntil(timeoutMillis = 30_000) { received("prp-1").status == "accepted" }
        waitForText("Corsa ceduta al collega.")
        assertTrue(NccDataRefresh.token.value > token)
        // The listing reads as handed over and the handled proposal has no buttons left.
        waitForText("PASSATA DI MANO")
        // After the accept, the proposal's buttons must disappear, so the wait is for zero
        // "Accetta" nodes.
        waitUntil(timeoutMillis = 10_000) { nodes(hasText("Accetta")).fetchSemanticsNodes().isEmpty() }
        // The ceded ride s-106 is no longer among the operator's services.
        assertTrue(rides(tomorrow).none { it.id == "s-106" })
    }

    @Test
    fun acceptingASwapTakesTheColleaguesRideInExchange() = runComposeUiTest {
        synchronized(backend.state) {
            // The colleague's listing offered in exchange for the same day, at 09:00 and expiring
            // at 08:00.
            val offered = MarketListingCard("lst-90", "internal", "Ravello", "Salerno", isoAt(tomorrow, "09:00"), 2,
                compensoNet = 95.0, status = "open", posterName = "Amalfi Transfer", expiresAt = isoAt(tomorrow, "08:00"), createdAt = nowIso())
            // The first received proposal is overwritten with prp-1 turned into a swap that
            // carries the offered listing.
            backend.state.proposalsReceived[0] = received("prp-1").copy(type = "swap", proposerName = "Amalfi Transfer", counterListing = offered)
        }
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        openMine()
        node(hasText("Accetta")).performClick()
        waitForText("Scambio completato.")
        val day = rides(tomorrow)
        assertTrue(day.none { it.id == "s-106" })
        // The ride taken in exchange appears with the colleague as its supplier, and the ceded
        // ride s-106 is gone.
        assertTrue(day.any { it.routeLabel == "Ravello → Salerno" && it.slotTime == "09:00" && it.supplierName == "Amalfi Transfer" })
    }

    @Test
    fun rejectingAReceivedProposal() = runComposeUiTest {
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        openMine()
        node(hasText("Rifiuta")).performClick()
        waitUntil(timeoutMillis = 30_000) { received("prp-1").status == "rejected" }
        waitForText("Proposta rifiutata.")
        // The handled proposal must lose its buttons, so the wait is for zero "Rifiuta" nodes.
        waitUntil(timeoutMillis = 10_000) { nodes(hasText("Rifiuta")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aFailedActionShowsTheServersMessageAndKeepsTheBoard() = runComposeUiTest {
        show { MarketScreen(api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Prendo io questa corsa")
        // Someone else takes the ride after the board was loaded.
        synchronized(backend.state) { backend.state.board[0] = listing("lst-1").copy(status = "claimed") }
        // The board on screen still shows the listing as open while the server holds it as
        // claimed, so the claim is rejected.
        nodes(hasText("Prendo io questa corsa")).onFirst().performClick()
        node(hasText("Prendo io, a", substring = true)).performClick()
        waitForText("Annuncio non più disponibile.")
        // After the failure the board keeps its take buttons instead of being cleared.
        nodes(hasText("Prendo io questa corsa")).onFirst().assertExists()
    }
}
