/*
 * Exercises the day planning board. The cases are dragging a service block onto another vehicle
 * lane, unassigning a block from its detail sheet, the notice on a locked block, day navigation,
 * and refresh. It also checks the pure lane-layout helpers. UI tests render PlanningScreen, wait
 * past the spinner for a tagged block, act on it, and then poll the backend's assignment through
 * vehicleOf.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.PlanningDayResponse
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.data.PlanningLane
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlanningScreenTest : DispatchScreensTestBase() {
    /**
     * Reads the assigned vehicle under the backend state lock, since the server may be writing it.
     * first throws if the seed has no service with that id.
     */
    private fun vehicleOf(id: String) = synchronized(backend.state) { backend.state.services.first { it.id == id }.assignedVehicleId }

    @Test
    fun dragBlockToAnotherLaneAssignsThatVehicle() = runComposeUiTest {
        show { PlanningScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        awaitPastSpinner(hasTestTag("planning-block-s-102"))
        // Blocks can lie outside the visible board, so the block is scrolled in before its bounds
        // are read. The returned interaction is reused for the gesture.
        val block = node(hasTestTag("planning-block-s-102")).performScrollTo()
        // Both centres are in root coordinates, so their y difference is the distance from the
        // block to the "Mercedes Classe V" lane label.
        val from = block.fetchSemanticsNode().boundsInRoot.center
        val to = node(hasText("Mercedes Classe V")).fetchSemanticsNode().boundsInRoot.center
        block.performTouchInput {
            down(center)
            // Only y moves because lanes are stacked vertically. Ten equal steps add up to exactly
            // to.y - from.y: with a 300 px gap, each step moves 30 px. This produces a series of
            // move events rather than one jump.
            repeat(10) { moveBy(Offset(0f, (to.y - from.y) / 10)) }
            up()
        }
        // In the seed, the "Mercedes Classe V" lane is vehicle veh-2.
        waitUntil(timeoutMillis = 10_000) { vehicleOf("s-102") == "veh-2" }
    }

    @Test
    fun detailSheetRemovesBlockFromItsVehicle() = runComposeUiTest {
        show { PlanningScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        awaitPastSpinner(hasTestTag("planning-block-s-102"))
        node(hasTestTag("planning-block-s-102")).performScrollTo().performClick()
        // The detail sheet's "Togli dalla vettura" action clears the assignment, which the wait
        // below sees as null.
        node(hasText("Togli dalla vettura")).performClick()
        waitUntil(timeoutMillis = 10_000) { vehicleOf("s-102") == null }
    }

    @Test
    fun lockedBlockIsNotMovedAndShowsTheNotice() = runComposeUiTest {
        show { PlanningScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        awaitPastSpinner(hasTestTag("planning-block-s-103"))
        // Tapping the locked block s-103 shows the locked notice instead of actions. No remove
        // action exists, and its vehicle stays veh-2.
        node(hasTestTag("planning-block-s-103")).performScrollTo().performClick()
        node(hasText(PLANNING_VEHICLE_LOCKED_MESSAGE)).assertExists()
        onAllNodes(hasTextExactly("Togli dalla vettura")).assertCountEquals(0)
        assertEquals("veh-2", vehicleOf("s-103"))
    }

    @Test
    fun nextDayArrowLoadsTomorrow() = runComposeUiTest {
        show { PlanningScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        awaitPastSpinner(hasTestTag("planning-block-s-101"))
        // Block s-106 exists only in tomorrow's seed and s-101 only in today's, so their presence
        // tells which day is loaded.
        onNode(hasContentDescriptionExactly("Giorno successivo")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("planning-block-s-106")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasTestTag("planning-block-s-101")).assertCountEquals(0)
        // The today shortcut must bring back today's blocks after navigating away.
        node(hasTestTag("planning-today-shortcut")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("planning-block-s-101")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun refreshReloadsTheDayFromTheServer() = runComposeUiTest {
        // The expected count comes from the same API call for today in the Rome zone, so the
        // assertion follows the seed rather than a fixed number.
        val count = runBlocking { api.planning(LocalDate.now(NCC_ROME_ZONE).toString()) }.items.size
        show { PlanningScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        awaitPastSpinner(hasText(planningServicesCount(count)))
        // Cancels s-105 straight in the backend, out of the screen's sight, so only an explicit
        // refresh can reveal it. Expecting count - 1 means cancelled services drop out of the day.
        synchronized(backend.state) { backend.state.services.replaceAll { if (it.id == "s-105") it.copy(status = "cancelled") else it } }
        node(hasTestTag("planning-refresh")).performClick()
        waitForText(planningServicesCount(count - 1))
    }

    @Test
    fun laneGeometry() {
        // Every item starts at slot 46 and lasts 4 slots; only the vehicle and the row differ.
        fun item(id: String, vehicle: String?, row: Int = 0) = PlanningItem(id, "bk", vehicle, title = id, startSlot = 46, durationSlots = 4, row = row)
        val items = listOf(item("a", "v1"), item("b", "v1", row = 2), item("c", null))
        // Rows are zero-based: an item on row 2 makes its lane three rows tall; unassigned items share one lane.
        assertEquals(mapOf("v1" to 3, "unassigned" to 1), planningRowsPerLane(items))
        val lanes = listOf(PlanningLane("v1", "Auto"))
        // One item has no vehicle, so the ordered lanes gain a leading lane with a null vehicleId
        // ahead of the declared ones.
        assertEquals(listOf(null, "v1"), planningOrderedLanes(PlanningDayResponse("2026-12-18", 30, lanes, items, 1)).map { it.vehicleId })
        // take(2) keeps only the assigned items a and b. With the final argument 0, the declared
        // lanes come back unchanged, with no extra lane.
        assertEquals(lanes, planningOrderedLanes(PlanningDayResponse("2026-12-18", 30, lanes, items.take(2), 0)))
        // A block past midnight wraps: slot 46 + 4 slots ends at 01:00.
        assertEquals("01:00", planningEndTime(items[0]))
    }
}
