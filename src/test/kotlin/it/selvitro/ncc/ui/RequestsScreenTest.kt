/*
 * Covers the request board: grouping legs into packages, reporting the open count, proposing and
 * declining straight from a card, and the error shown when the first load fails. Tests render
 * RequestsScreen with a new RequestsCache each time and bring the card into view with showCard.
 * They then act on the card and check the backend's offers or declines.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.DispatchGrouping
import it.selvitro.ncc.data.DispatchPackage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RequestsScreenTest : DispatchScreensTestBase() {

    private fun androidx.compose.ui.test.ComposeUiTest.showCard(id: String) {
        // The board is sorted by pickup: job-6 (tomorrow 05:30) comes first.
        waitForText("Salerno → Napoli Aeroporto")
        // After the load marker appears, the first scrollable container is scrolled until the card
        // tagged request-<id> is composed and visible.
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasTestTag("request-$id"))
    }

    @Test
    fun boardGroupsPackagesReportsTheOpenCountAndOpensTheDetail() = runComposeUiTest {
        var count = -1
        var opened: DispatchPackage? = null
        // Positional arguments, in order: the open-detail callback, the open-count callback, a new
        // cache for this test, and padding.
        show { RequestsScreen(api, { opened = it }, { count = it }, RequestsCache(), PaddingValues()) }
        showCard("grp-1")
        // The count callback reports 6 for the seeded board.
        assertEquals(6, count)
        node(hasTestTag("request-grp-1")).performClick()
        // Tapping the package card passes the whole package, with both leg ids in order.
        assertEquals(listOf("job-3", "job-4"), opened?.legIds)
    }

    @Test
    fun quickProposeSendsTheListedNetWithTheChosenVehicle() = runComposeUiTest {
        show { RequestsScreen(api, {}, {}, RequestsCache(), PaddingValues()) }
        showCard("job-1")
        // Scoped to the job-1 card, because other cards carry a button with the same label.
        node(hasText("Mi propongo") and hasAnyAncestor(hasTestTag("request-job-1"))).performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag("propose-confirm")).fetchSemanticsNodes().isNotEmpty() }
        node(hasTestTag("propose-confirm")).performClick()
        waitUntil(timeoutMillis = 30_000) { synchronized(backend.state) { backend.state.offers.any { it.jobId == "job-1" } } }
        val offer = backend.state.offers.first { it.jobId == "job-1" }
        assertEquals(120.0, offer.offerNet, 0.001)
        // Only confirm was tapped, so veh-1 is the vehicle the sheet had already selected.
        assertEquals("veh-1", offer.vehicleId)
        // The new offer has an id of its own: the candidacies keep it apart from the seeded one.
        assertEquals(2, DispatchGrouping.candidacies(runBlocking { api.dispatch() }.mine).size)
        // The board reloads without the package just offered on.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag("request-job-1")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun quickDeclineAsksForConfirmationFirst() = runComposeUiTest {
        show { RequestsScreen(api, {}, {}, RequestsCache(), PaddingValues()) }
        showCard("job-6")
        node(hasText("Non disponibile") and hasAnyAncestor(hasTestTag("request-job-6"))).performClick()
        waitForText("Non sei disponibile per questa corsa?")
        // Opening the dialog alone must not record a decline.
        assertEquals(emptySet<String>(), backend.state.declined.toSet())
        node(hasText("Non disponibile") and hasAnyAncestor(isDialog())).performClick()
        // The decline is recorded first, then the reloaded board drops the card.
        waitUntil(timeoutMillis = 30_000) { synchronized(backend.state) { "job-6" in backend.state.declined } }
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag("request-job-6")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun failedFirstLoadShowsTheErrorWithRetry() = runComposeUiTest {
        // The backend is stopped before rendering so the first load fails. Only the error and the
        // "Riprova" button are checked; retry is not clicked.
        backend.stop()
        show { RequestsScreen(api, {}, {}, RequestsCache(), PaddingValues()) }
        waitForText("Impossibile caricare le richieste")
        node(hasText("Riprova")).assertExists()
    }
}
