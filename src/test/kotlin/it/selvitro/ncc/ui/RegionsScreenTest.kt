/*
 * Toggles regions on the regions screen and saves. Clicking Puglia and then Campania flips each
 * one, leaving Puglia as the only stored selection. A successful save calls onBack once.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RegionsScreenTest : DispatchScreensTestBase() {
    @Test
    fun changeRegions() = runComposeUiTest {
        // Counts onBack calls; reaching 1 is the signal that the save finished.
        var back = 0
        show { RegionsScreen(api = api, onBack = { back++ }) }
        waitForText("Puglia")
        onNodeWithText("Puglia").performClick()
        onNodeWithText("Campania").performClick()
        onNodeWithTag("regions-save").performClick()
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        assertEquals(listOf("Puglia"), backend.state.regions.selected)
    }
}
