/*
 * Tests the bookings list: grouping by day and opening a ride, paging on scroll, pull-to-refresh,
 * the guest WhatsApp button and the load error. Main is pointed at the AWT event queue for each
 * test and reset afterwards, so lifecycle-aware collection in the screen can run. The bookings
 * helper records opened rides and URIs through fakes. latest() asks the API for the first booking
 * so tests wait on data the backend actually holds.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.bookings
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.put

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BookingsScreenTest : DispatchScreensTestBase() {
    // Lifecycle-aware collection runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before fun mainOnUiThread() = Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())

    /**
     * Restores the real Main so the swapped dispatcher does not leak into other test classes.
     */
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Rides passed to onShowRide, in click order.
     */
    private val opened = mutableListOf<ServiceCard>()
    /**
     * URIs the screen asked the UriHandler to open.
     */
    private val uris = mutableListOf<String>()

    private fun androidx.compose.ui.test.ComposeUiTest.bookings() = show {
        val handler = object : UriHandler { override fun openUri(uri: String) { uris += uri } }
        CompositionLocalProvider(LocalUriHandler provides handler) {
            BookingsScreen(api = api, onBack = {}, onShowRide = { opened += it }, padding = PaddingValues())
        }
    }

    /** The first booking the list shows. */
    private fun latest() = runBlocking { api.bookings() }.bookings.first()

    @Test
    fun firstPageIsGroupedByDayAndARowOpensItsRide() = runComposeUiTest {
        bookings()
        // One date-and-time order, latest first, so each day is one group.
        val page = runBlocking { api.bookings() }.bookings
        // The API page must already be in descending date then time order, so each day's bookings
        // form one run.
        assertEquals(page.sortedWith(compareByDescending<ServiceCard> { it.date }.thenByDescending { it.slotTime }), page)
        val first = page.first()
        waitForText(first.guestName!!)
        val today = LocalDate.now(NCC_ROME_ZONE)
        // The day header is checked with the same headerDateLabel function the screen uses,
        // against today in the Rome zone.
        onNode(hasText(headerDateLabel(LocalDate.parse(first.date), today))).assertExists()
        onNode(hasText(first.guestName!!)).performClick()
        assertEquals(first.id, opened.single().id)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() = runComposeUiTest {
        // 40 more bookings than one page of 30 holds, dated before the seeded ones.
        synchronized(backend.state) {
            val base = backend.state.services.first()
            // Each extra is a copy of the first service with a new id, name and an old date, so it
            // lands after the first page.
            repeat(40) { i -> backend.state.services += base.copy(id = "extra-$i", guestName = "Ospite $i", date = "2000-01-01") }
        }
        bookings()
        waitForText(latest().guestName!!)
        // Ospite 39 exists only on a later page, so reaching it proves scrolling to the end
        // fetched more.
        onNode(hasScrollAction()).performScrollToNode(hasText("Ospite 39"))
        onNode(hasText("Ospite 39")).assertExists()
    }

    @Test
    fun pullToRefreshShowsANewBooking() = runComposeUiTest {
        bookings()
        waitForText(latest().guestName!!)
        synchronized(backend.state) {
            // A far-future date puts the new booking first in descending order, so a refresh must
            // show it.
            backend.state.services += backend.state.services.first().copy(id = "new-1", guestName = "Ospite Nuovo", date = "2999-01-01")
        }
        // A downward swipe on the list triggers pull-to-refresh.
        onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Ospite Nuovo")
    }

    @Test
    fun whatsAppButtonOpensTheGuestLink() = runComposeUiTest {
        val id = latest().id
        synchronized(backend.state) {
            val sv = backend.state.services.single { it.id == id }
            // put stores a copy with a WhatsApp URL, so only the latest booking shows the button.
            backend.state.services.put(sv, sv.copy(guestWaUrl = "https://wa.me/393331112222"))
        }
        bookings()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("booking-whatsapp")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasTestTag("booking-whatsapp")).onFirst().performClick()
        // The handler must have received exactly that link and nothing else.
        assertEquals(listOf("https://wa.me/393331112222"), uris)
    }

    @Test
    fun failedLoadShowsTheErrorWithRetry() = runComposeUiTest {
        // Stopping the backend before the screen loads makes every request fail.
        backend.stop()
        bookings()
        // A call to the stopped stand-in can take up to the client's 10 s timeout to fail.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Impossibile caricare le prenotazioni")).fetchSemanticsNodes().isNotEmpty() }
        // The error names the lost connection and offers a retry control.
        onAllNodes(hasText("Nessuna connessione", substring = true)).onFirst().assertExists()
        onAllNodesWithContentDescription("Riprova").onFirst().assertExists()
    }
}
