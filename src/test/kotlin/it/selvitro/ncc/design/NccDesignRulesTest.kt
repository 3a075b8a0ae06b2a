/*
 * Checks the design rules behind the screens: layout classes by width, wire and display dates,
 * live pills and the phase track, when a detail view refreshes, balance chips and currency text,
 * and service density. The service helper builds a confirmed card dated 2026-12-18 with an
 * optional balance, external flag and live state, so each case overrides only the field it tests.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.ServiceCard
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NccDesignRulesTest {
    /**
     * The default date matches the "today" argument of the refresh test, so a plain service()
     * counts as today's ride.
     */
    private fun service(
        status: String = "confirmed",
        date: String? = "2026-12-18",
        balance: Double? = null,
        balanceStatus: String? = null,
        external: Boolean = false,
        live: RideLive? = null,
    ) = ServiceCard(
        id = "s1", date = date, pax = 2, vehicleType = "berlina", priceTotal = 120.0, status = status,
        balanceAmount = balance, balanceStatus = balanceStatus, isExternal = external, source = "bk",
        live = live,
    )

    @Test
    fun layoutClassFromWidthUsesExclusiveUpperBounds() {
        // 699.9 dp is still Compact and 700 dp is Regular: each class includes its lower bound and
        // excludes its upper one.
        assertEquals(NccLayoutClass.Compact, NccLayoutClass.of(699.9.dp))
        assertEquals(NccLayoutClass.Regular, NccLayoutClass.of(700.dp))
        assertEquals(NccLayoutClass.Wide, NccLayoutClass.of(1100.dp))
        assertEquals(NccLayoutClass.ExtraWide, NccLayoutClass.of(1500.dp))
        // ExtraWide falls back to the wide value when no xwide is given.
        assertEquals(3, NccLayoutClass.ExtraWide.pick(1, 2, 3))
        // A Page-width container is capped at 1440 dp on ExtraWide.
        assertEquals(1440.dp, NccDims.maxWidth(NccPageWidth.Page, NccLayoutClass.ExtraWide))
        assertFalse(NccLayoutClass.Compact.isRegularOrWider())
    }

    @Test
    fun datesConvertBetweenWireAndItalianDisplay() {
        assertEquals("5 mar 2024", NccDates.display("2024-03-05"))
        // An impossible date such as month 13, day 40 gives null rather than rolling over.
        assertNull(NccDates.display("2024-13-40"))
        assertNull(NccDates.parse("  "))
        // Parsing and then wiring a date returns the original text.
        assertEquals("2024-03-05", NccDates.wire(NccDates.parse("2024-03-05")!!))
    }

    @Test
    fun livePillHiddenForCancelledRidesAndLateIsAWarning() {
        val late = RideLive(phase = "departure", lateMinutes = 7)
        // The pill text carries the late minutes, and a cancelled ride shows no pill at all.
        assertEquals("In ritardo ~7 min", NccLiveRules.rowPill("confirmed", late)?.text)
        assertNull(NccLiveRules.rowPill("cancelled", late))
        assertTrue(NccLiveRules.warns(late))
        // Stale data alone, with no late minutes, does not count as a warning.
        assertFalse(NccLiveRules.warns(RideLive(phase = "departure", stale = true)))
        assertEquals("Sul posto", NccLiveRules.phaseName("on_location"))
        // An unknown phase name is shown as it is.
        assertEquals("boh", NccLiveRules.phaseName("boh"))
    }

    @Test
    fun liveTrackMarksDoneCurrentAndOverduePhases() {
        // dueAt is one minute before now, so the current phase on_location is Overdue; departure
        // is done and shows ✓, and the two later phases are Future.
        val now = Instant.parse("2026-12-18T10:00:00Z")
        val rows = NccLiveRules.track(
            RideLive(phase = "on_location", dueAt = "2026-12-18T09:59:00Z", done = listOf(RideLiveDone("departure", null))),
            now,
        )
        assertEquals(
            listOf(NccLiveRules.TrackRow.State.Done, NccLiveRules.TrackRow.State.Overdue, NccLiveRules.TrackRow.State.Future, NccLiveRules.TrackRow.State.Future),
            rows.map { it.state },
        )
        assertEquals("✓", rows[0].value)
    }

    @Test
    fun detailRefreshStopsForOtherDaysClosedOrStaleRides() {
        // Refresh runs only on the service's own day, and not for a no_show, a stale live state or
        // a finished ride.
        assertTrue(NccLiveRules.shouldRefreshDetail(service(), "2026-12-18"))
        assertFalse(NccLiveRules.shouldRefreshDetail(service(), "2026-12-19"))
        assertFalse(NccLiveRules.shouldRefreshDetail(service(status = "no_show"), "2026-12-18"))
        assertFalse(NccLiveRules.shouldRefreshDetail(service(live = RideLive(phase = "onboard", stale = true)), "2026-12-18"))
        assertFalse(NccLiveRules.shouldRefreshDetail(service(live = RideLive(phase = "done")), "2026-12-18"))
    }

    @Test
    fun serviceRulesBalanceChipAndCurrency() {
        // A paid balance reads "Incassata"; an open 40.5 is Amber with "Saldo " before the
        // currency text; a zero balance gives Azure only for an external ride and no chip
        // otherwise.
        assertEquals("Incassata", NccServiceRules.balanceChip(service(balance = 40.0, balanceStatus = "paid"))?.text)
        val due = NccServiceRules.balanceChip(service(balance = 40.5))!!
        assertEquals(BkChipTone.Amber, due.tone)
        assertEquals(NccServiceRules.currency(40.5), due.text.removePrefix("Saldo "))
        assertEquals(BkChipTone.Azure, NccServiceRules.balanceChip(service(balance = 0.0, external = true))?.tone)
        assertNull(NccServiceRules.balanceChip(service(balance = 0.0)))
        // 12000 shows a dot separator while 9500 shows none, so four-digit amounts are not
        // grouped.
        assertTrue(NccServiceRules.currency(12000.0).contains("12.000"))
        assertFalse(NccServiceRules.currency(9500.0).contains("."))
        assertNull(NccServiceRules.latePill(0))
        // Each word, including the part after a hyphen, is capitalised and the rest is lowercased.
        assertEquals("Costiera Amalfitana-Sud", NccServiceRules.swiftCapitalized("costiera AMALFITANA-sud"))
    }

    @Test
    fun serviceDensityAutoResolvesByLayoutAndWidth() {
        // Auto depends on both inputs: Regular with no width gives Wide, while a width of 700 or
        // 900 gives Full even at a Compact layout; a density set explicitly is kept.
        assertEquals(NccServiceDensity.Wide, NccServiceRules.resolve(NccServiceDensity.Auto, NccLayoutClass.Regular, null))
        assertEquals(NccServiceDensity.Full, NccServiceRules.resolve(NccServiceDensity.Auto, NccLayoutClass.Wide, 700f))
        assertEquals(NccServiceDensity.Full, NccServiceRules.resolve(NccServiceDensity.Auto, NccLayoutClass.Compact, 900f))
        assertEquals(NccServiceDensity.Compact, NccServiceRules.resolve(NccServiceDensity.Compact, NccLayoutClass.Wide, 900f))
    }
}
