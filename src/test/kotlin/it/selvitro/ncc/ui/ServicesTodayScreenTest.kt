/*
 * UI and unit tests for the today screen: the day pager with its next-ride hero, day navigation,
 * booking search, refresh signals and load errors, plus the pure next-ride and search-state rules.
 * today() hosts the screen with callbacks that record opened rides and the calendar opening in
 * fields the assertions read. Dispatchers.Main is redirected to the UI event queue before each
 * test and reset after it. Expected values come from backend.state or from the same api calls and
 * helpers the screen uses, so the tests follow whatever data is stored.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeLeft
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccDataRefresh
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.put

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServicesTodayScreenTest : DispatchScreensTestBase() {
    // Lifecycle-aware collection runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before fun mainOnUiThread() = Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())

    /**
     * Restores the normal Main dispatcher, so the replacement does not carry into other tests.
     */
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Rides passed to onOpenRide, in order. Tests call single on it to require exactly one opened
     * ride.
     */
    private val opened = mutableListOf<ServiceCard>()
    private var calendarOpened = false
    /**
     * Today's date in NCC_ROME_ZONE, so it matches the screen's days rather than the JVM's default
     * zone.
     */
    private val today = LocalDate.now(NCC_ROME_ZONE)

    private fun androidx.compose.ui.test.ComposeUiTest.today() = show {
        ServicesTodayScreen(
            api = api, contentPadding = PaddingValues(), onOpenCalendar = { calendarOpened = true },
            onOpenRide = { opened += it }, coverUrl = { null },
        )
    }

    /**
     * Guest names of stored services whose date string equals this date's ISO form. Services
     * without a guest name are skipped.
     */
    private fun guestsOn(date: LocalDate) =
        backend.state.services.filter { it.date == date.toString() }.mapNotNull { it.guestName }

    @Test
    fun showsTheDaysServicesAndTheNextRideHero() = runComposeUiTest {
        today()
        guestsOn(today).forEach { waitForText(it) }
        // headerDateLabel gets both the shown day and today, so the header is checked with the
        // same label function the screen uses.
        onNode(hasText(headerDateLabel(today, today))).assertExists()
        // The hero is today's next ride, or the next one overall when today has none left.
        val expected = nextUpcoming(runBlocking { api.services(today.toString()) }.services, System.currentTimeMillis())
            ?: nextGlobalUpcoming(runBlocking { api.nextService() }.services, System.currentTimeMillis())
        onNodeWithTag("today-hero-next-ride").performClick()
        // expected is whatever the helpers pick at the current time. opened.single also fails if
        // the tap opened no ride or more than one.
        assertEquals(expected!!.id, opened.single().id)
    }

    @Test
    fun nextDayButtonShowsTomorrowAndARowOpensItsRide() = runComposeUiTest {
        today()
        val guest0 = guestsOn(today).first()
        waitForText(guest0)
        // A swipe to the left moves the pager to the next day.
        onAllNodes(hasText(guest0)).onFirst().performTouchInput { swipeLeft() }
        val tomorrow = today.plusDays(1)
        // The label is computed relative to today, so finding it proves the swipe moved the pager
        // exactly one day ahead.
        waitForText(headerDateLabel(tomorrow, today))
        val guest = guestsOn(tomorrow).first()
        // Its row, not today's "next ride" hero, which may show the same guest after today's last ride.
        val row = hasText(guest) and hasTestTag("service-row")
        // Polls until a row for tomorrow's guest exists, since the page loads its services after
        // the swipe.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(row).onFirst().performClick()
        assertEquals(guest, opened.single().guestName)
        // The calendar button only calls onOpenCalendar, which sets calendarOpened.
        onNodeWithTag("today-calendar-button").performClick()
        assertTrue(calendarOpened)
    }

    @Test
    fun searchFindsABookingAndOpensIt() = runComposeUiTest {
        today()
        onNodeWithTag("today-search-button").performClick()
        // A partial, lower-case surname is enough for the search to match the stored guest.
        onNodeWithTag("service-search-field").performTextInput("kowalski")
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("service-search-result")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasTestTag("service-search-result")).onFirst().performClick()
        assertEquals("Anna Kowalski", opened.single().guestName)
    }

    @Test
    fun searchFindsTheRidesOfADate() = runComposeUiTest {
        today()
        val date = today.plusDays(1).toString()
        onNodeWithTag("today-search-button").performClick()
        // The ISO date typed as the query must return rides on that date, checked on the date of
        // the card that was opened.
        onNodeWithTag("service-search-field").performTextInput(date)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("service-search-result")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasTestTag("service-search-result")).onFirst().performClick()
        assertEquals(date, opened.single().date)
    }

    @Test
    fun aRefreshSignalReloadsTheDay() = runComposeUiTest {
        today()
        val first = backend.state.services.first { it.date == today.toString() }
        waitForText(first.guestName!!)
        // Under the backend lock, put receives the first card of the day and a renamed copy.
        // NccDataRefresh.bump then triggers the reload that must show the new name.
        synchronized(backend.state) { backend.state.services.put(first, first.copy(guestName = "Ospite Aggiornato")) }
        NccDataRefresh.bump()
        waitForText("Ospite Aggiornato")
    }

    @Test
    fun failedLoadShowsTheErrorWithRetry() = runComposeUiTest {
        // Stopping the backend before the screen is shown makes its first load fail.
        backend.stop()
        today()
        // A call to the stopped stand-in can take up to the client's 10 s timeout to fail.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Impossibile caricare i servizi")).fetchSemanticsNodes().isNotEmpty() }
        // Both the connection detail text and a retry control must be present, not only the error
        // title.
        onAllNodes(hasText("Nessuna connessione", substring = true)).onFirst().assertExists()
        onAllNodesWithContentDescription("Riprova").onFirst().assertExists()
    }

    @Test
    fun nextRideRulesKeepAStartedRideForFiveMinutes() {
        val now = System.currentTimeMillis()
        // Builds a card whose date and slot time, to the minute, in NCC_ROME_ZONE match the given
        // instant. An argument of 0 leaves the date null with no slot, giving an unscheduled card.
        fun at(ms: Long) = ServiceCard("x", date = null, pax = 1, vehicleType = "sedan", priceTotal = 0.0, status = "confirmed", isExternal = false, source = "bk")
            .let { if (ms == 0L) it else it.copy(date = java.time.Instant.ofEpochMilli(ms).atZone(NCC_ROME_ZONE).toLocalDate().toString(), slotTime = java.time.Instant.ofEpochMilli(ms).atZone(NCC_ROME_ZONE).toLocalTime().withSecond(0).withNano(0).toString()) }
        // started began 4 minutes ago, inside the five-minute window, so nextUpcoming still
        // returns it. old began 10 minutes ago and is skipped.
        val started = at(now - 240_000).copy(id = "started")
        val old = at(now - 600_000).copy(id = "old")
        val unscheduled = at(0).copy(id = "unscheduled")
        assertEquals("started", nextUpcoming(listOf(old, started, unscheduled), now)?.id)
        // With only old and unscheduled, nextUpcoming returns null, while nextGlobalUpcoming still
        // returns the unscheduled card.
        assertNull(nextUpcoming(listOf(old, unscheduled), now))
        assertEquals("unscheduled", nextGlobalUpcoming(listOf(old, unscheduled), now)?.id)
        // A negative countdown produces no label.
        assertNull(countdownLabel(-1))
    }

    @Test
    fun searchStateRunsEachQueryOnceAndDropsStaleReplies() {
        // A query of one trimmed character is not pending, while "ko" is. After "kow" is typed,
        // the late reply for "ko" is ignored and hasSearched stays false until the "kow" reply
        // arrives, which also clears the pending query. Opening a result and returning on top
        // keeps the search presented.
        val s = ServiceSearchState()
        s.onQueryChange(" a ")
        assertNull(s.pendingQuery())
        s.onQueryChange("ko")
        assertEquals("ko", s.pendingQuery())
        s.onQueryChange("kow")
        s.onSearchFinished("ko", emptyList())
        assertFalse(s.hasSearched)
        s.onSearchFinished("kow", emptyList())
        assertTrue(s.hasSearched)
        assertNull(s.pendingQuery())
        s.onOpenResult()
        s.onReturnedOnTop()
        assertTrue(s.isPresented)
    }
}
