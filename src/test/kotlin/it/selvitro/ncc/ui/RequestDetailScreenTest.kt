/*
 * Exercises the detail screen of a dispatch board request. The cases are proposing at the listed
 * net with a chosen vehicle, counter-offers inside and outside the allowed range, declining every
 * leg of a package after confirmation, and the response-window countdown. Each test builds its
 * package with boardPackage and renders RequestDetailScreen. It then checks the offers or declines
 * the backend recorded.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.NccDataRefresh
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RequestDetailScreenTest : DispatchScreensTestBase() {

    @Test
    fun proposeAtTheListedNetWithAChosenVehicleThenGoesBack() = runComposeUiTest {
        val pkg = boardPackage("job-1")
        // Captured before rendering, so the final check proves that proposing advanced the shared
        // refresh token.
        val token = NccDataRefresh.token.value
        var back = 0
        show { RequestDetailScreen(pkg, api, onBack = { back++ }, contentPadding = PaddingValues()) }
        // substring = true because the button label continues past this prefix.
        node(hasText("Mi propongo a", substring = true)).performScrollTo().performClick()
        waitForText("Mercedes Classe V · Minivan")
        // Choosing this vehicle is what makes the stored offer carry veh-2.
        node(hasText("Mercedes Classe V · Minivan")).performClick()
        onNodeWithTag("propose-confirm").performClick()
        // Success navigates back once, so back reaching 1 marks the end of the proposal.
        waitUntil(timeoutMillis = 30_000) { back == 1 }
        val offer = backend.state.offers.single { it.jobId == "job-1" }
        // The offer is stored at the listed net of 120, compared within 0.001.
        assertEquals(120.0, offer.offerNet, 0.001)
        assertEquals("veh-2", offer.vehicleId)
        assertTrue(NccDataRefresh.token.value > token)
    }

    @Test
    fun counterOfferInsideTheAllowedRangeIsSent() = runComposeUiTest {
        val pkg = boardPackage("job-5")
        show { RequestDetailScreen(pkg, api, onBack = {}, contentPadding = PaddingValues()) }
        node(hasText("Quota il prezzo")).performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag("offer-net")).fetchSemanticsNodes().isNotEmpty() }
        // 450 lies inside job-5's allowed range, and the offer stores it unchanged.
        onNodeWithTag("offer-net").performTextInput("450")
        onNodeWithTag("offer-confirm").performClick()
        waitUntil(timeoutMillis = 30_000) { synchronized(backend.state) { backend.state.offers.any { it.jobId == "job-5" } } }
        assertEquals(450.0, backend.state.offers.single { it.jobId == "job-5" }.offerNet, 0.001)
    }

    @Test
    fun counterOfferOutsideTheRangeCannotBeSent() = runComposeUiTest {
        val pkg = boardPackage("job-5")
        show { RequestDetailScreen(pkg, api, onBack = {}, contentPadding = PaddingValues()) }
        node(hasText("Quota il prezzo")).performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag("offer-net")).fetchSemanticsNodes().isNotEmpty() }
        // 250 is out of range: the range error appears and confirm is disabled. Replacing it with
        // 900 re-enables confirm, so 900 is within the range.
        onNodeWithTag("offer-net").performTextInput("250")
        waitForText("Il netto deve essere tra", substring = true)
        onNodeWithTag("offer-confirm").assertIsNotEnabled()
        onNodeWithTag("offer-net").performTextReplacement("900")
        onNodeWithTag("offer-confirm").assertIsEnabled()
    }

    @Test
    fun declineAPackageAfterConfirmationDeclinesEveryLeg() = runComposeUiTest {
        val pkg = boardPackage("grp-1")
        show { RequestDetailScreen(pkg, api, onBack = {}, contentPadding = PaddingValues()) }
        node(hasText("Non disponibile")).performScrollTo().performClick()
        // grp-1 has two legs, so the dialog asks about both.
        waitForText("Non disponibile per tutte e 2 le tratte?")
        // The same label also appears on the screen behind, so the match is limited to the button
        // inside the dialog.
        node(hasText("Non disponibile") and hasAnyAncestor(isDialog())).performClick()
        // One decline is recorded per leg, job-3 and job-4.
        waitUntil(timeoutMillis = 30_000) { backend.state.declined.size == 2 }
        assertEquals(setOf("job-3", "job-4"), backend.state.declined.toSet())
    }

    @Test
    fun countdownRunsUntilTheWindowEndsThenReadsExpired() = runComposeUiTest {
        val pkg = boardPackage("job-1")
        // The package is held in mutable state, so it can be swapped while the screen stays
        // composed. Its window first ends one hour from now.
        val shown = mutableStateOf(pkg.copy(windowEndsAt = Instant.now().plusSeconds(3600).toString()))
        show { RequestDetailScreen(shown.value, api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("per rispondere")
        // An hour minus the render time reads 59:59 down to 59:50, so matching "59:5" tolerates up
        // to ten seconds of delay.
        node(hasText("59:5", substring = true)).assertExists()
        // Moving the window end one second into the past must switch the countdown to the expired
        // texts.
        shown.value = pkg.copy(windowEndsAt = Instant.now().minusSeconds(1).toString())
        waitForText("Scaduta")
        node(hasText("finestra scaduta")).assertExists()
    }
}
