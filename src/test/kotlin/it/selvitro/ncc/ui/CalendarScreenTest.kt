/*
 * Tests the calendar screen: choosing a day and opening a ride, moving between months, the load
 * error, and the pure monthGrid and dayLabel helpers. today is taken in the Rome zone, as the
 * screen uses, and expected titles and day labels come from the screen's own functions. The same
 * Main dispatcher swap as the bookings test is applied before and undone after each test.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.core.model.ServiceCard
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CalendarScreenTest : DispatchScreensTestBase() {
    // Lifecycle-aware collection runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before fun mainOnUiThread() = Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())

    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    private val opened = mutableListOf<ServiceCard>()
    /**
     * Fixed when the test class is built, so every expectation in a test refers to the same day.
     */
    private val today = LocalDate.now(NCC_ROME_ZONE)

    private fun androidx.compose.ui.test.ComposeUiTest.calendar() = show {
        CalendarScreen(api = api, contentPadding = PaddingValues(), onBack = {}, onOpenRide = { opened += it })
    }

    @Test
    fun selectingADayShowsItsServicesAndOpensOne() = runComposeUiTest {
        calendar()
        val day = today.withDayOfMonth(12)
        // Day 12 of the current month must have at least one seeded ride, or first() throws.
        val rides = backend.state.services.filter { it.date == day.toString() }
        val ride = rides.first()
        waitForText(monthTitle(today.withDayOfMonth(1)))
        onNodeWithTag("calendar-day-$day").performClick()
        // The label carries the ride count, so the day's full list must be loaded.
        waitForText(dayLabel(day, rides.size))
        waitForText(ride.routeLabel!!)
        onNode(hasText(ride.routeLabel!!)).performClick()
        assertEquals(ride.id, opened.single().id)
    }

    @Test
    fun nextMonthLoadsItsServicesAndPreviousComesBack() = runComposeUiTest {
        calendar()
        waitForText(monthTitle(today.withDayOfMonth(1)))
        onNodeWithContentDescription("Mese successivo").performClick()
        val next = today.withDayOfMonth(1).plusMonths(1)
        waitForText(monthTitle(next))
        // The selected day in the next month shows the empty message.
        waitForText("Nessuna corsa in questo giorno")
        onNodeWithContentDescription("Mese precedente").performClick()
        waitForText(monthTitle(today.withDayOfMonth(1)))
        // Going back shows today's label again with its ride count.
        waitForText(dayLabel(today, backend.state.services.count { it.date == today.toString() }))
    }

    @Test
    fun failedLoadShowsTheErrorWithRetry() = runComposeUiTest {
        backend.stop()
        calendar()
        // A call to the stopped stand-in can take up to the client's 10 s timeout to fail.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Impossibile caricare il mese")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText("Nessuna connessione", substring = true)).onFirst().assertExists()
        onAllNodesWithContentDescription("Riprova").onFirst().assertExists()
    }

    @Test
    fun monthGridIsMondayFirstAndWholeWeeks() {
        // March 2026 starts on a Sunday: six leading days, 31 days, five trailing days.
        val cells = monthGrid(LocalDate.of(2026, 3, 1))
        // 6 leading + 31 + 5 trailing = 42 cells, six full Monday-to-Sunday weeks.
        assertEquals(42, cells.size)
        assertEquals(LocalDate.of(2026, 2, 23), cells.first().date)
        assertEquals(LocalDate.of(2026, 4, 5), cells.last().date)
        assertEquals(31, cells.count { it.isCurrentMonth })
        // One ride takes the singular "corsa", two the plural "corse", and zero omits the count.
        assertEquals("Ven 15 Maggio · 1 corsa", dayLabel(LocalDate.of(2026, 5, 15), 1))
        assertEquals("Ven 15 Maggio · 2 corse", dayLabel(LocalDate.of(2026, 5, 15), 2))
        assertEquals("Ven 15 Maggio", dayLabel(LocalDate.of(2026, 5, 15), 0))
    }
}
