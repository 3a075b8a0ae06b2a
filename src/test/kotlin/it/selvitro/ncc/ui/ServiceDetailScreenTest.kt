/*
 * UI tests for the service detail screen and the by-reference screen, run under Robolectric
 * against the backend from DispatchScreensTestBase. Most tests open a stored ride with openDetail,
 * which reads the card from backend.state and hosts the screen inside Android so composables get
 * an application Context and a View. The tests act through tap and see, which scroll the page's
 * scrollable container to a tag or text before clicking it or confirming it is there. Outcomes are
 * checked by polling backend.state, often after editing that state mid-test to mimic a change made
 * elsewhere. FedGeocoder stands in for the platform Geocoder in the route-map test.
 */
package it.selvitro.ncc.ui

import android.location.Address
import android.location.Geocoder
import android.view.View
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccDataRefresh
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServiceDetailScreenTest : DispatchScreensTestBase() {

    /**
     * single throws when no card, or more than one card, has this id, so a wrong id fails fast. It
     * reads the backend's current copy, not the card the screen was opened with.
     */
    private fun stored(id: String): ServiceCard = backend.state.services.single { it.id == id }

    @Composable
    private fun Android(content: @Composable () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        CompositionLocalProvider(LocalContext provides app, LocalView provides View(app), content = content)
    }

    /**
     * Scrolling first is needed because a node that is off screen or not yet laid out in a lazy
     * list cannot be clicked. performScrollToNode fails if no node carries the tag.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.tap(tag: String) {
        onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))
        onNodeWithTag(tag).performClick()
    }

    /** Waits for [text] (a text or a button's label), scrolling the page to it. */
    private fun androidx.compose.ui.test.ComposeUiTest.see(text: String) {
        // Matches a substring of either the visible text or the content description, so a word
        // inside a button's description also counts.
        val node = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        waitUntil(timeoutMillis = 10_000) {
            // The scroll throws while the node is not yet composed. runCatching turns that into
            // false, so waitUntil retries until the scroll succeeds or 10 seconds pass.
            runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(node) }.isSuccess
        }
    }

    private fun androidx.compose.ui.test.ComposeUiTest.openDetail(id: String) {
        val card = stored(id)
        // The card is captured once, before setContent. Later backend changes reach the screen
        // only through its own api calls or refresh signals.
        setContent { Android { ServiceDetailScreen(card, api, onBack = {}, contentPadding = PaddingValues()) } }
    }

    @Test
    fun openASeededServiceShowsItsData() = runComposeUiTest {
        openDetail("s-102")
        see("John Miller")
        see("Volo AZ1281")
        see("Cartello con nome all'uscita arrivi")
        see("Luca Russo")
    }

    @Test
    fun toggleClienteContattatoIsSaved() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-contatto")
        // The save runs asynchronously after the tap, so the test polls the stored card instead of
        // asserting at once.
        waitUntil(timeoutMillis = 10_000) { stored("s-102").contattato == true }
    }

    @Test
    fun declareTenMinutesLate() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-late")
        // Picks the 10-minute chip and sends. The test then checks both the stored minutes and the
        // two texts shown after a successful send.
        onNodeWithTag("ncc-late-chip-10").performClick()
        onNodeWithTag("ncc-late-send").performClick()
        waitUntil(timeoutMillis = 10_000) { stored("s-102").driverLateMinutes == 10 }
        waitForText(RuntimeEnvironment.getApplication().getString(it.selvitro.ncc.R.string.ncc_late_sent))
        waitForText("In ritardo ~10 min")
    }

    @Test
    fun lateMinutesOutsideFiveToOneHundredTwentyCannotBeSent() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-late")
        // 4 is below the accepted 5 to 120 range, so the hint shows and send is disabled.
        // Replacing it with 120, the upper bound, must enable send again.
        onNodeWithTag("ncc-late-minutes").performTextInput("4")
        waitForText("Da 5 a 120 minuti.")
        onNodeWithTag("ncc-late-send").assertIsNotEnabled()
        onNodeWithTag("ncc-late-minutes").performTextReplacement("120")
        onNodeWithTag("ncc-late-send").assertIsEnabled()
    }

    @Test
    fun aRefusedLatenessShowsTheRefusal() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-late")
        // Meanwhile the ride reached the pickup: the backend no longer takes a lateness.
        runBlocking { api.setServiceStatus("s-102", "on_location") }
        // The sheet was opened while lateness was allowed, so the send still goes out. The backend
        // refuses it, the screen must show the refusal, and driverLateMinutes stays null.
        onNodeWithTag("ncc-late-send").performClick()
        see("Ritardo non accettato")
        assertEquals(null, stored("s-102").driverLateMinutes)
    }

    @Test
    fun changeTheRideStatus() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-status")
        // One tap on the status control moves this ride to on_the_way. The button then offers the
        // next step, which the see call checks.
        waitUntil(timeoutMillis = 10_000) { stored("s-102").corsaStatus == "on_the_way" }
        see("Sono sul posto")
    }

    @Test
    fun collectTheBalance() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-collect")
        // Choosing the card option must be stored as balanceMethod "card" alongside the paid
        // balanceStatus.
        onNode(hasText("Carta")).performClick()
        onNodeWithTag("collect-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { stored("s-102").balanceStatus == "paid" }
        assertEquals("card", stored("s-102").balanceMethod)
        see("Saldo incassato.")
    }

    @Test
    fun collectingWithNothingDueShowsTheServerMessage() = runComposeUiTest {
        openDetail("s-102")
        tap("detail-collect")
        // Settled elsewhere in the meantime.
        backend.state.services.replaceAll { if (it.id == "s-102") it.copy(balanceAmount = 0.0) else it }
        // The sheet was opened while a balance was due, so confirm still sends. The message shown
        // comes from the server's answer to a zero balance.
        onNodeWithTag("collect-confirm").performClick()
        see("Nessun saldo da incassare.")
    }

    @Test
    fun followTheFlightOnTheLiveMapThenClose() = runComposeUiTest {
        // The flight lands in 30 minutes, so it is airborne now.
        val trip = backend.state.trips.single { it.number == "AZ1281" }
        // isoAt's result for the trip's date and arrival is parsed as an OffsetDateTime, the
        // scheduled landing.
        val scheduled = java.time.OffsetDateTime.parse(stubs.backend.isoAt(trip.date, trip.arrival))
        // The delay is set to 30 minus the minutes from now to the scheduled time. For example, a
        // landing scheduled 90 minutes ahead gives -60, so the estimated landing falls 30 minutes
        // from now. The trip object in backend state is changed in place.
        trip.delayMinutes = java.time.Duration.between(java.time.OffsetDateTime.now(), scheduled).toMinutes().toInt().let { -it + 30 }
        openDetail("s-102")
        tap("detail-live-map")
        waitForText("POSIZIONE STIMATA")
        onNodeWithTag("live-map-close").performClick()
        see("Volo AZ1281")
    }

    @Test
    fun theFlightStatusSurvivesTheLiveReloads() = runComposeUiTest {
        openDetail("s-102")
        // The seeded flight is 20 minutes late: estimated at 10:35.
        see("Arrivo stimato 10:35 (+20 min)")
        // Renames the guest under the backend lock, so the reload after the bump shows a visible
        // change.
        synchronized(backend.state) { backend.state.services.replaceAll { if (it.id == "s-102") it.copy(guestName = "John Miller Jr") else it } }
        // bumpLive makes the screen reload its live data. The estimate line must read the same
        // afterwards, so the reload keeps the flight status it had already shown.
        NccDataRefresh.bumpLive()
        see("John Miller Jr")
        see("Arrivo stimato 10:35 (+20 min)")
    }

    @Test
    fun assignVehicleAndDriver() = runComposeUiTest {
        openDetail("s-106")
        tap("detail-assign")
        waitForText("Giulia Romano")
        // Picks a driver, then a vehicle, in the assign sheet. The stored ids drv-3 and veh-2
        // confirm which rows were chosen.
        onNode(hasText("Giulia Romano")).performClick()
        onNode(hasText("Mercedes Classe V")).performClick()
        onNodeWithTag("assign-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { stored("s-106").assignedDriverId == "drv-3" }
        assertEquals("veh-2", stored("s-106").assignedVehicleId)
        see("Giulia Romano")
        // The booked sedan now rides in the minivan it was given, as the planning assigns it.
        see("Minivan")
    }

    @Test
    fun noShowBeforeTheDayOfTheServiceIsRefused() = runComposeUiTest {
        // Forces the status to on_location first so the no-show action is offered. The backend
        // must still refuse it for this ride, and the status stays on_location.
        backend.state.services.replaceAll { if (it.id == "s-106") it.copy(corsaStatus = "on_location") else it }
        openDetail("s-106")
        see("Cliente assente")
        onNode(hasContentDescription("Cliente assente")).performClick()
        see("non si può segnare assente")
        assertEquals("on_location", stored("s-106").corsaStatus)
    }

    @Test
    fun cedeARideToTheMarketListsItUnderMyCessions() = runComposeUiTest {
        val card = stored("s-108")
        // One host switches between the detail screen and the market screen through this Compose
        // state. Setting it to true recomposes into the market without a second setContent.
        var market by mutableStateOf(false)
        setContent { Android { if (market) MarketScreen(api, onBack = {}) else ServiceDetailScreen(card, api, onBack = {}) } }
        tap("detail-market")
        // The net amount of 120 typed here is what later shows as €120 in the cessions list.
        onNodeWithTag("market-net").performTextInput("120")
        onNodeWithTag("market-publish").performClick()
        see("Corsa pubblicata sul market.")
        // Once on the board the ride is no longer offered to the market.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("detail-market").fetchSemanticsNodes().isEmpty() }
        market = true
        waitForText("Le mie cessioni", substring = true)
        node(hasText("Le mie cessioni", substring = true)).performClick()
        waitForText("Sorrento → Pompei")
        waitForText("€120")
    }

    @Test
    fun editAnExternalService() = runComposeUiTest {
        openDetail("ext-2")
        tap("detail-edit")
        // Waits for the edit form's scrollable container to be composed before scrolling inside
        // it.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("leg-price-0"))
        onNodeWithTag("leg-price-0").performTextReplacement("120")
        onNodeWithTag("add-service-save").performClick()
        waitUntil(timeoutMillis = 10_000) { stored("ext-2").priceTotal == 120.0 }
        // Checks that fields the test did not edit, the pickup label and the guest email in the
        // ext map, survive the price change.
        assertEquals("Napoli Centrale" to "paolo.greco@example.com", stored("ext-2").fromLabel to backend.state.ext["ext-2"]?.guestEmail)
    }

    @Test
    fun editingARideAndAddingItsReturnKeepsTheRideAndAddsOnlyTheReturn() = runComposeUiTest {
        // The service count is read under the backend lock before editing. That lets the test find
        // the new return as the one item appended after it.
        val before = synchronized(backend.state) { backend.state.services.size }
        openDetail("ext-2")
        tap("detail-edit")
        // Retries the tap, because the add-leg control may not exist until the edit form has
        // loaded.
        waitUntil(timeoutMillis = 10_000) { runCatching { tap("add-service-leg") }.isSuccess }
        onNodeWithTag("add-service-save").performClick()
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { backend.state.services.size } != before }
        // drop(before) relies on new services being appended at the end of the list. single fails
        // if the save added more than one.
        val added = synchronized(backend.state) { backend.state.services.drop(before) }.single()
        assertEquals("Sorrento" to "Napoli Centrale", added.fromLabel to added.toLabel)
        // The original ride keeps its direction, and the added leg runs the reverse route.
        assertEquals("Napoli Centrale" to "Sorrento", stored("ext-2").fromLabel to stored("ext-2").toLabel)
    }

    @Test
    fun deleteAnExternalService() = runComposeUiTest {
        var back = 0
        val card = stored("ext-2")
        // onBack increments a counter, so the wait ends once the screen has navigated back after
        // the delete.
        setContent { Android { ServiceDetailScreen(card, api, onBack = { back++ }) } }
        tap("detail-delete")
        onNodeWithTag("detail-delete-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        assertEquals(null, backend.state.services.firstOrNull { it.id == "ext-2" })
    }

    @Test
    fun openARideByReference() = runComposeUiTest {
        // Loads the ride from its booking reference instead of a card. The guest and train shown
        // come from that lookup.
        setContent { Android { ServiceByRefScreen(api, "BK-4823", PaddingValues(), onBack = {}) } }
        see("Sophie Martin")
        see("Treno FR9519")
    }

    @Test
    fun anUnknownReferenceIsNotFound() = runComposeUiTest {
        // A reference with no matching booking must end in the not-found message.
        setContent { Android { ServiceByRefScreen(api, "BK-0000", PaddingValues(), onBack = {}) } }
        waitForText("Prenotazione non trovata")
    }

    @Test
    @Config(shadows = [FedGeocoder::class])
    fun theRouteMapShowsKmAndMinutesFromTheRoutesCall() = runComposeUiTest {
        openDetail("s-102")
        // With FedGeocoder resolving the pickup and the destination, the route can be requested.
        // The distance and time line then appears with its " km · " separator.
        waitForText(" km · ", substring = true)
    }
}

/** Geocoder fed with two places of the seeded ride s-102 (airport and Positano). */
@Implements(Geocoder::class)
class FedGeocoder {
    /**
     * Replaces the listener form of the lookup. A name containing either place gets one Address
     * with fixed coordinates, and any other name gets an empty list. The listener is called
     * directly, before this method returns.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) {
        val at = when {
            "Aeroporto" in name -> 40.884 to 14.290
            "Positano" in name -> 40.628 to 14.485
            else -> null
        }
        listener.onGeocode(at?.let { (lat, lng) -> mutableListOf(Address(Locale.ITALY).apply { latitude = lat; longitude = lng }) } ?: mutableListOf())
    }

    /**
     * isPresent reports true, so code that checks for a geocoder first goes on to call
     * getFromLocationName.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
