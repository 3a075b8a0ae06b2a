/*
 * Checks the batch pricing screen, which selects departure and destination places in two trees,
 * sets one price and sends the new routes for approval. The UI tests wait for the four region
 * toggles, expand and pick nodes by index, enter a price, preview and confirm. They then read the
 * priced rows from the backend. The last test calls computeBatchPlan directly to pin how returns,
 * self pairs and already priced pairs are handled.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.BatchExistingPair
import it.selvitro.ncc.data.pricingBatchData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BatchPricingScreenTest : DispatchScreensTestBase() {
    @Test
    fun aBatchOfTwoPairsWithReturnGoesToApproval() = runComposeUiTest {
        show { BatchPricingScreen(api = api, onBack = {}) }
        // Four toggles, Campania and Lazio in each tree, mark the trees as loaded; later indexes
        // shift as nodes expand.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("batch-node-toggle")).fetchSemanticsNodes().size == 4 }
        // Chevrons: Campania and Lazio in Partenze, then in Destinazioni; the destinations
        // tree is opened first so the departure indexes do not move.
        onAllNodesWithTag("batch-node-toggle")[2].performClick() // Destinazioni › Campania
        onAllNodesWithTag("batch-node-toggle")[4].performClick() // › SA
        onAllNodesWithTag("batch-node-toggle")[0].performClick() // Partenze › Campania
        onAllNodesWithTag("batch-node-toggle")[2].performClick() // › SA
        // The first "Amalfi" sits in Partenze, the second "Ravello" in Destinazioni.
        onAllNodesWithText("Amalfi").onFirst().performScrollTo().performClick()
        onAllNodesWithText("Ravello")[1].performScrollTo().performClick()
        // The first text field is the price shared by every new route.
        onAllNodes(hasSetTextAction()).onFirst().performScrollTo().performTextInput("90")
        waitForText("2 tratte nuove")
        onNodeWithTag("batch-preview").performClick()
        waitForText("2 tratte verranno inviate in approvazione.")
        onNodeWithTag("batch-confirm").performClick()
        // The backend state is read under its own lock, since the server updates it from another
        // thread.
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { backend.state.pricing.count { it.sedanNet == 90.0 } == 2 } }
        val added = backend.state.pricing.filter { it.sedanNet == 90.0 }
        // Both directions are created: the Amalfi → Ravello pair and its return, with ids built as
        // from|to.
        assertEquals(setOf("amalfi|ravello", "ravello|amalfi"), added.map { it.id }.toSet())
        assertEquals(setOf("pending"), added.map { it.approvalStatus }.toSet())
        waitForText("2 righe inviate in approvazione", substring = true)
    }

    @Test
    fun romeAreaPairsBecomeRomaCentroRows() = runComposeUiTest {
        show { BatchPricingScreen(api = api, onBack = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("batch-node-toggle")).fetchSemanticsNodes().size == 4 }
        onAllNodesWithTag("batch-node-toggle")[2].performClick() // Destinazioni › Campania
        // Selecting a region node selects all its places at once.
        onAllNodesWithText("Lazio").onFirst().performScrollTo().performClick() // Partenze: all of Lazio
        onAllNodesWithText("SA").onFirst().performScrollTo().performClick() // Destinazioni: all of SA
        onAllNodes(hasSetTextAction()).onFirst().performScrollTo().performTextInput("200")
        onNodeWithTag("batch-preview").performClick()
        // Lazio's three places × SA's four, both ways, less the priced Fiumicino → Positano.
        waitForText("23 tratte verranno inviate in approvazione.")
        onNodeWithTag("batch-confirm").performClick()
        // Fiumicino and Termini resolve on Roma Centro: one row per Roma Centro pair, both ways.
        waitForText("8 righe inviate in approvazione · 1 già a listino saltate · 15 coppie zona-Roma risolte su Roma Centro", substring = true)
        val pairs = runBlocking { api.pricingBatchData() }.existingPairs
        // Eight stored pairs have roma-centro as one end, matching the eight rows reported.
        assertEquals(8, pairs.count { "roma-centro" in listOf(it.fromSlug, it.toSlug) })
    }

    @Test
    fun thePlanAddsReturnsDropsSelfPairsAndSkipsPricedOnes() {
        // From {a,b} to {b,c} with returns: a→b is already priced and skipped, b→b is dropped, and
        // a→c, b→c remain. Adding the reverse of each gives b→a, c→a, c→b. The return of a priced
        // pair is still added.
        val plan = computeBatchPlan(setOf("a", "b"), setOf("b", "c"), true, listOf(BatchExistingPair("a", "b")))
        assertEquals(setOf("b|a", "a|c", "c|a", "b|c", "c|b"), plan.newPairs.map { "${it.from}|${it.to}" }.toSet())
        assertEquals(1, plan.skipped)
        // Without returns, a → {b,c} gives just a→b and a→c.
        assertEquals(2, computeBatchPlan(setOf("a"), setOf("b", "c"), false, emptyList()).newPairs.size)
    }
}
