/*
 * Covers the route price list. The UI cases are adding a route price that goes to approval,
 * refusing an empty price, suspending a route, editing a suspended route, and confirming or
 * rejecting an agent proposal. The pure search, price-parsing and form-validation helpers are
 * tested too. Each UI test opens the screen through open, optionally pre-filtered, and drives the
 * add sheet or row controls. It then inspects the backend pricing rows found by row.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.RouteRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PricesRoutesScreenTest : DispatchScreensTestBase() {
    /**
     * Finds a pricing row by origin and destination slug, or returns null. The tests wait for
     * non-null to see a creation and assert null to prove a rejection created nothing.
     */
    private fun row(from: String, to: String) = backend.state.pricing.firstOrNull { it.fromSlug == from && it.toSlug == to }

    private fun ComposeUiTest.open(search: String = "") {
        // initialSearch pre-filters the list, so later text lookups hit the intended row.
        show { PricesRoutesScreen(api = api, onBack = {}, initialSearch = search) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("pricing-search")).fetchSemanticsNodes().isNotEmpty() }
        // A price shows once the list is loaded, not the placeholder.
        waitForText("€", substring = true)
    }

    /** Opens the add sheet and picks both ends of the route. */
    private fun ComposeUiTest.addRoute(from: String, to: String) {
        onNodeWithTag("pricing-add-route").performClick()
        onNodeWithText("Scegli origine").performClick()
        // Both a list row and the picker option can show the same place name. onLast takes the
        // last such node in tree order.
        onAllNodesWithText(from).onLast().performClick()
        onNodeWithText("Scegli destinazione").performClick()
        onAllNodesWithText(to).onLast().performClick()
    }

    @Test
    fun saveANewRoutePriceAndFindItInPricing() = runComposeUiTest {
        open(search = "Amalfi")
        addRoute("Amalfi", "Ravello")
        // The price field is found by its placeholder together with a set-text action, which
        // restricts the match to the editable field.
        onNode(hasSetTextAction() and hasText("Es. 120")).performTextInput("95")
        onNodeWithTag("pricing-save").performClick()
        waitUntil(timeoutMillis = 10_000) { row("amalfi", "ravello") != null }
        // Not in the catalogue yet, so it goes to approval.
        assertEquals(95.0, row("amalfi", "ravello")!!.sedanNet)
        // "pending" confirms the route went through the approval path instead of going live
        // directly.
        assertEquals("pending", row("amalfi", "ravello")!!.approvalStatus)
        waitForText("Tratta inviata in approvazione")
        // The list reloads after the save and shows the new route.
        waitForText("€95")
    }

    @Test
    fun anEmptyPriceCannotBeSaved() = runComposeUiTest {
        open()
        addRoute("Amalfi", "Ravello")
        // With both ends picked but no price, save stays disabled, matching pricingFormValid
        // refusing a blank price.
        onNodeWithTag("pricing-save").assertIsNotEnabled()
    }

    @Test
    fun suspendARoute() = runComposeUiTest {
        open(search = "Fiumicino")
        // The Fiumicino filter must leave exactly one toggle, because onNodeWithTag below fails if
        // several nodes match.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("pricing-toggle")).fetchSemanticsNodes().size == 1 }
        onNodeWithTag("pricing-toggle").performClick()
        // Suspending flips active to false on the roma-fiumicino to positano row. The "Tratta
        // sospesa" message and the "Sospesa" label must then both appear.
        waitUntil(timeoutMillis = 10_000) { row("roma-fiumicino", "positano")?.active == false }
        waitForText("Tratta sospesa")
        waitForText("Sospesa")
    }

    @Test
    fun editingAPausedRoutesPriceKeepsItPaused() = runComposeUiTest {
        open(search = "Ravello")
        // Opens the edit sheet of the suspended Napoli Centrale to Ravello row. Its price field is
        // then found by its current value, 130.
        onNode(hasTestTag("pricing-row") and hasText("Napoli Centrale", substring = true)).performClick()
        onNode(hasSetTextAction() and hasText("130")).performTextReplacement("140")
        onNodeWithTag("pricing-save").performClick()
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { row("napoli-centrale", "ravello")!!.sedanNet == 140.0 } }
        // Changing the price must not reactivate the row: active stays false once sedanNet is 140.
        assertFalse(synchronized(backend.state) { row("napoli-centrale", "ravello")!!.active })
    }

    @Test
    fun confirmAnAgentProposal() = runComposeUiTest {
        open()
        // The tags are built from the proposal id, ap-1.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("proposta-conferma-ap-1")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("proposta-conferma-ap-1").performClick()
        waitForText("Conferma prezzo")
        // Several nodes can read exactly "Conferma"; onLast takes the last one in tree order.
        onAllNodesWithText("Conferma").onLast().performClick()
        waitUntil(timeoutMillis = 10_000) { row("nap-aeroporto", "ravello") != null }
        // Confirming consumes the proposal and creates the route at the proposed net of 130.
        assertTrue(backend.state.agentProposals.isEmpty())
        assertEquals(130.0, row("nap-aeroporto", "ravello")!!.sedanNet)
        waitForText("Tratta confermata: il prezzo è online.")
    }

    @Test
    fun rejectAnAgentProposal() = runComposeUiTest {
        open()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("proposta-rifiuta-ap-1")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("proposta-rifiuta-ap-1").performClick()
        waitForText("Proposta rifiutata.")
        // Rejecting also empties the proposals, but no row for nap-aeroporto to ravello appears.
        assertTrue(backend.state.agentProposals.isEmpty())
        assertNull(row("nap-aeroporto", "ravello"))
    }

    @Test
    fun searchIgnoresCaseAccentsAndSpaces() {
        val rows = listOf(
            RouteRow("a", "Forlì", "b", "Cesena", 50.0, null, true, "approved"),
            RouteRow("c", "Napoli", "d", "Sorrento", 80.0, null, true, "approved"),
        )
        // "  FORLI " finds "Forlì" because the query is trimmed and compared without regard to
        // case or accents. An empty query keeps every row, and one that matches nothing returns an
        // empty list.
        assertEquals(listOf(rows[0]), filteredPricing(rows, "  FORLI "))
        assertEquals(rows, filteredPricing(rows, ""))
        assertTrue(filteredPricing(rows, "roma").isEmpty())
    }

    @Test
    fun pricesParseWithACommaAndRefuseZeroOrText() {
        // The input is trimmed and a comma is read as the decimal point, so " 12,5 " gives 12.5.
        // Zero and non-numeric text give null.
        assertEquals(12.5, pricingParse(" 12,5 "))
        assertNull(pricingParse("0"))
        assertNull(pricingParse("dodici"))
        // A blank price is refused. So is a route from "a" to "a", even with a valid price of 80.
        assertFalse(pricingFormValid("a", "b", "", " "))
        assertFalse(pricingFormValid("a", "a", "80", ""))
    }
}
