/*
 * Renders the notifications feed and its detail screen against the test backend, then either
 * clicks or polls state until a condition holds. It checks four things: opening the feed marks
 * every notification read and advances the shared refresh token; a tap goes to the booking
 * callback or the detail callback; the pure tap-target rule; and how the detail screen shows a
 * card. Backend lists are read under a lock on backend.state, because the server side writes to
 * them while the test thread polls.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.NotificationCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest : DispatchScreensTestBase() {

    @Test
    fun feedLoadsThenIsMarkedRead() = runComposeUiTest {
        // Captured before rendering, so the later check proves this screen advanced the token,
        // whatever value earlier tests left in it.
        val token = NccDataRefresh.token.value
        // Precondition: the seed must hold at least one unread item, otherwise the wait for none
        // unread below would pass without the screen doing anything.
        assertTrue(backend.state.notifications.any { it.isUnread })
        show { NotificationsScreen(api = api, contentPadding = PaddingValues(), onBack = {}) }
        waitForText("Servizio BK-4833 annullato")
        waitUntil(timeoutMillis = 30_000) { synchronized(backend.state) { backend.state.notifications.none { it.isUnread } } }
        // The check is strictly greater, so marking the feed read must also bump the global
        // refresh token.
        waitUntil(timeoutMillis = 30_000) { NccDataRefresh.token.value > token }
    }

    @Test
    fun tapOpensTheBookingOrTheDetail() = runComposeUiTest {
        var booking: String? = null
        var detail: NotificationCard? = null
        show {
            NotificationsScreen(
                api = api, contentPadding = PaddingValues(), onBack = {},
                onOpenBooking = { booking = it }, onOpenDetail = { detail = it },
            )
        }
        waitForText("Servizio BK-4833 annullato")
        // The cancelled-service card carries booking BK-4833, so its tap reaches onOpenBooking
        // with that code. The proposal card is expected to reach onOpenDetail with the whole card,
        // seeded as ntf-3.
        node(hasText("Servizio BK-4833 annullato")).performClick()
        node(hasText("Nuova proposta in bacheca")).performClick()
        assertEquals("BK-4833", booking)
        assertEquals("ntf-3", detail?.id)
    }

    @Test
    fun tapTargetRule() {
        // A "pricing:" prefix gives Pricing, with the hyphens in the slug turned into spaces. Any
        // other non-blank value is trimmed and taken as a booking id. An empty slug after the
        // prefix, or null, falls back to Detail.
        assertEquals(NotificationTap.Pricing("napoli sorrento"), notificationTapTarget("pricing:napoli-sorrento"))
        assertEquals(NotificationTap.Booking("BK-1"), notificationTapTarget(" BK-1 "))
        assertEquals(NotificationTap.Detail, notificationTapTarget("pricing:"))
        assertEquals(NotificationTap.Detail, notificationTapTarget(null))
    }

    @Test
    fun detailShowsHeaderTypeTimeAndOpensTheBooking() = runComposeUiTest {
        // Positional fields: id, type, title, body, booking id, and an ISO time with a +01:00
        // offset.
        val card = NotificationCard("ntf-5", "service", "Servizio BK-4822 confermato", "Volo AZ1281, arrivo alle 10:15.", "BK-4822", "2026-03-02T09:00:00+01:00")
        var booking: String? = null
        show { NotificationDetailScreen(item = card, contentPadding = PaddingValues(), onBack = {}, onOpenBooking = { booking = it }) }
        waitForText("Servizio BK-4822 confermato")
        // hasText matches exactly by default, so this needs a node reading just "Servizio", the
        // label for type "service", and not the title.
        node(hasText("Servizio")).assertExists()
        // 2026-03-02T09:00+01:00 is rendered as an Italian long date with weekday, and 2 March
        // 2026 is a Monday.
        node(hasText("Lunedì 2 marzo 2026, 09:00")).assertExists()
        node(hasText("Volo AZ1281, arrivo alle 10:15.")).assertExists()
        // The call-to-action passes the card's booking id, BK-4822, to onOpenBooking.
        onNodeWithTag("notification-detail-cta").performClick()
        assertEquals("BK-4822", booking)
    }
}
