/*
 * UI tests for the settings screen's booking terms, zones and radar sections. open shows the
 * screen and waits for the auto-accept field, the sign that the form has loaded. Each test edits
 * fields, presses that section's save button and polls backend.state until the saved value
 * arrives, then checks the rest. type clears a field before typing, so the new text replaces the
 * loaded value instead of adding to it.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : DispatchScreensTestBase() {
    private fun ComposeUiTest.open() {
        show { SettingsScreen(api = api, onBack = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("settings-auto-accept")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ComposeUiTest.type(tag: String, text: String) {
        onNodeWithTag(tag).performTextClearance()
        onNodeWithTag(tag).performTextInput(text)
    }

    @Test
    fun saveBookingTerms() = runComposeUiTest {
        open()
        type("settings-auto-accept", "36")
        type("settings-night-start", "23:00")
        onNodeWithTag("settings-save-terms").performClick()
        // The test polls because the save is asynchronous. cancellationFreeHours is asserted at 48
        // even though the test never edits it, so the save must keep values the user did not
        // touch.
        waitUntil(timeoutMillis = 10_000) { backend.state.terms.autoAcceptHours == 36 }
        assertEquals("23:00", backend.state.terms.nightSurchargeStart)
        assertEquals(48, backend.state.terms.cancellationFreeHours)
        waitForText("Termini aggiornati.")
    }

    @Test
    fun aWrongNightTimeShowsTheServerMessage() = runComposeUiTest {
        open()
        // 25:99 is not a valid time. The server's message must show, and the stored end time stays
        // 06:00.
        type("settings-night-end", "25:99")
        onNodeWithTag("settings-save-terms").performClick()
        waitForText("Orario non valido.")
        assertEquals("06:00", backend.state.terms.nightSurchargeEnd)
    }

    @Test
    fun saveZones() = runComposeUiTest {
        open()
        // Toggles Amalfi and then the first node reading Sorrento. The expected zone set has
        // amalfi and no Sorrento entry.
        onNodeWithText("Amalfi").performScrollTo().performClick()
        onAllNodesWithText("Sorrento").onFirst().performScrollTo().performClick()
        onNodeWithTag("settings-save-zones").performScrollTo().performClick()
        // Reads zones under the backend lock, because the save may still be writing them.
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { "amalfi" in backend.state.zones } }
        assertEquals(setOf("nap-aeroporto", "napoli-centrale", "positano", "amalfi"), backend.state.zones.toSet())
        waitForText("Zone aggiornate.")
    }

    @Test
    fun switchTheRadarOff() = runComposeUiTest {
        open()
        // Turning the radar off and saving must clear both enabled and the base slug.
        onNodeWithText("Radar attivo").performScrollTo().performClick()
        onNodeWithTag("settings-save-radar").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { !backend.state.radar.enabled }
        assertFalse(backend.state.radar.enabled)
        assertNull(backend.state.radar.baseSlug)
        waitForText("Radar aggiornato.")
    }
}
