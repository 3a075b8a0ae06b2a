/*
 * Tests the pure rules behind the dispatch board, candidacies, package totals, net ranges, tour
 * and stop labels, late minutes and ISO date parsing. The leg helper and the fixed legs x and y
 * feed every data case. Each test passes in small literal lists and packs several results into one
 * list or pair, so a single assertEquals checks many fields at once.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.logic.LateMinutes
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules in ncc/data and ncc/logic the dispatch, services and late screens rest on. */
class DataRulesTest {
    /**
     * Every leg defaults to Napoli → Sorrento at 10:00 +01:00, price 100 and driver net 80, so a
     * two-leg sum is 200/160 and a single leg's commission is 20.
     */
    private fun leg(id: String, at: String = "2026-12-20T10:00:00+01:00", group: String? = null, seq: Int? = null, from: String = "Napoli", to: String = "Sorrento") =
        DispatchCard(id, from, to, at, 2, "sedan", priceTotal = 100.0, driverNet = 80.0, nightSurcharge = false,
            createdAt = "2026-12-18", status = "open", groupId = group, groupSeq = seq)

    /**
     * x and y form group g2 with groupSeq 1 and 2, and y runs the route in reverse, which the
     * round-trip case relies on.
     */
    private val x = leg("x", "2026-12-20T09:00:00+01:00", "g2", 1)
    private val y = leg("y", "2026-12-20T18:00:00+01:00", "g2", 2, "Sorrento", "Napoli")

    @Test
    fun boardPutsServerPackagesFirstThenFoldsTheRestAndSortsByPickup() {
        // b picks up earlier than a but has the higher groupSeq, so ordering by time and ordering
        // by sequence disagree.
        val a = leg("a", "2026-12-20T12:00:00+01:00", "g1", 1)
        val b = leg("b", "2026-12-20T08:00:00+01:00", "g1", 2)
        // The server lists b before a, yet the expected legIds are a then b, which follows
        // groupSeq 1 then 2.
        val server = DispatchPackageCard("g1", "Napoli ⇄ Capri", 2, legs = listOf(b, a), pickupAt = a.pickupAt, createdAt = a.createdAt)
        // Expected order: g2 at 09:00 (from x), k at 11:00, g1 at 12:00 (the server pickupAt), and
        // z last because "presto" is not a date; the local a is folded into g1.
        val board = DispatchGrouping.board(listOf(leg("z", "presto"), a.copy(groupLabel = "client"), y, leg("k", "2026-12-20T11:00:00+01:00"), x), listOf(server))
        assertEquals(listOf("g2", "k", "g1", "z"), board.map { it.id })
        // g1 keeps the server's label, not the "client" label set on the local a.
        assertEquals("Napoli ⇄ Capri" to listOf("a", "b"), board[2].compactLabel to board[2].legIds)
        // Unsorted: order of first appearance, legs by groupSeq.
        assertEquals(listOf("z", "g2", "k"), DispatchGrouping.packages(listOf(leg("z"), y, leg("k"), x)).map { it.id })
        // Legs come out by groupSeq even when y is passed first.
        assertEquals(listOf("x", "y"), DispatchGrouping.packages(listOf(y, x))[0].legIds)
    }

    @Test
    fun candidaciesGroupOffersByTheirJobsGroup() {
        // An offer with no job gets the job id "gone".
        fun offer(id: String, job: DispatchCard?, status: String) = OfferCard(id, job?.id ?: "gone", 70.0, 90.0, status = status, job = job)
        // o1 and o2 point at y and x, so they fold into one g2 row; o3 has no job and stays alone.
        val rows = DispatchGrouping.candidacies(listOf(offer("o1", y, "withdrawn"), offer("o3", null, "superseded"), offer("o2", x, "sent")))
        assertEquals(listOf("group:g2", "offer:o3"), rows.map { it.id })
        // Net 140 = 70 + 70 over both offers; "sent" outranks "withdrawn", and x (seq 1) is the
        // lead.
        with(rows[0]) { assertEquals(listOf("Napoli → Sorrento + 1 tratta", 2, 140.0, "sent", "x"), listOf(title, legCount, offerNet, status, leadJob?.id)) }
        with(rows[1]) { assertEquals(listOf("Corsa non più disponibile", 1, "superseded", null), listOf(title, legCount, status, leadJob)) }
        // An empty list yields "active"; a single unknown status is passed back unchanged.
        assertEquals("active" to "altro", DispatchGrouping.dominantStatus(emptyList()) to DispatchGrouping.dominantStatus(listOf("altro")))
    }

    @Test
    fun packageTotalsFollowTheServerElseTheLegs() {
        val single = DispatchPackage.single(x.copy(groupId = null, counterMaxNet = 300.0))
        assertEquals(listOf(100.0, 80.0, 20.0, 300.0, "Napoli → Sorrento"), listOf(single.priceTotal, single.driverNet, single.commission, single.netMax, single.title))
        // Sums are 200/160, netMax is the 40000 default rather than x's 300, and the window end is
        // taken from x.
        val pair = DispatchPackage.fromMembers(listOf(y, x.copy(counterMaxNet = 300.0, windowEndsAt = "2026-12-19T10:00:00Z")))
        assertEquals(listOf(200.0, 160.0, 40000.0, true, "Andata e ritorno"), listOf(pair.priceTotal, pair.driverNet, pair.netMax, pair.isRoundTrip, pair.title))
        assertEquals("2026-12-19T10:00:00Z", pair.windowEndsAt)
        // Group totals override the leg sums; commission 150 − 170 is clamped to 0; Amalfi breaks
        // the round trip, so the title becomes "2 tratte".
        val overpaid = DispatchPackage.fromMembers(listOf(x.copy(groupPriceTotal = 150.0, groupDriverNet = 170.0), y.copy(toName = "Amalfi")))
        assertEquals(listOf(150.0, 170.0, 0.0, "2 tratte"), listOf(overpaid.priceTotal, overpaid.driverNet, overpaid.commission, overpaid.title))
        // Quote: a leg without net needs one unless the server says otherwise.
        assertTrue(DispatchPackage.fromMembers(listOf(x, y.copy(driverNet = 0.0))).isQuoteRequired)
        assertFalse(DispatchPackage.fromMembers(listOf(x.copy(groupQuoteRequired = false), y.copy(driverNet = 0.0))).isQuoteRequired)
        // The server counts 3 legs while only 2 are known, so quoting is blocked and the label
        // says "+ 2 tratte".
        val missing = DispatchPackage.fromMembers(listOf(x.copy(groupLegCount = 3), y))
        assertEquals(listOf(3, false, "Napoli → Sorrento + 2 tratte"), listOf(missing.legCount, missing.canQuote, missing.compactLabel))
        assertTrue(missing.missingLegsNote!!.contains("ha 3 tratte ma l'app ne conosce 2"))
    }

    @Test
    fun netRangeComesFromTheServerElsePerVehicleDefaults() {
        val pair = DispatchPackage.fromMembers(listOf(x, y))
        // Non-breaking spaces are swapped for plain ones so the label compares as ordinary text.
        assertEquals("tra 50 € e 40.000 €", pair.netRangeLabel.replace('\u00A0', ' '))
        // Both bounds are inclusive: 50 and 40000 pass, while 49.99 and 40000.01 fail.
        assertEquals(listOf(false, true, true, false), listOf(49.99, 50.0, 40000.0, 40000.01).map(pair::isNetInRange))
        val card = DispatchPackageCard("g2", "", 2, legs = listOf(x, y), pickupAt = x.pickupAt, createdAt = x.createdAt, counterMinNet = 120.0, counterMaxNet = 400.0)
        // The card's 120–400 limits replace the defaults: 119 and 401 fail, 400 passes.
        assertEquals(listOf(false, true, false), listOf(119.0, 400.0, 401.0).map(DispatchPackage.fromCard(card)::isNetInRange))
    }

    @Test
    fun tourAndStopLabels() {
        // The stop suffix is stripped from the destination and " Museo " is trimmed; 65 minutes
        // reads "1 ora e 5 minuti".
        val tour = DispatchPackage.single(leg("t", to = "Positano · Sosta Museo 1h05").copy(jobKind = "tour", durationHours = 3.0, returnsToOrigin = true, stopName = " Museo ", stopMinutes = 65))
        assertEquals(listOf("Tour · Positano", "3 ore · rientro a Napoli", listOf("Sosta Museo · 1 ora e 5 minuti")), listOf(tour.title, tour.tourCommitment, tour.stopSummaries))
        // The suffix "1h" does not match 65 minutes, so the text is left unchanged.
        assertEquals("Positano · Sosta Museo 1h", Sosta.destinazionePulita("Positano · Sosta Museo 1h", "Museo", 65))
        assertEquals(listOf("1 ora e 1 minuto", "2 ore", "45 minuti", null), listOf(61, 120, 45, 0).map(Sosta::durataEstesa))
        // 125 minutes gives "2h05"; negative minutes are dropped; a blank name with no minutes
        // gives null.
        assertEquals(listOf("Sosta 2h05", "Sosta Museo", null), listOf(Sosta.etichettaServer(null, 125), Sosta.etichettaServer("Museo", -5), Sosta.etichettaServer(" ", null)))
        assertEquals("Museo" to null, Sosta.riassunto("Museo", null) to Sosta.riassuntoEtichettato("", 0))
    }

    @Test
    fun lateMinutesBoundsAndGate() {
        // Only whole numbers from 5 to 120 are accepted, after trimming.
        assertEquals(listOf(5, 120, 15, null, null, null, null), listOf("5", "120", " 15 ", "4", "121", "10.5", "").map(LateMinutes::parse))
        // A blank entry falls back to 10, while an out-of-range "3" gives null rather than the
        // fallback.
        assertEquals(listOf(10, 25, null), listOf(LateMinutes.resolve(10, " "), LateMinutes.resolve(10, "25"), LateMinutes.resolve(10, "3")))
        fun svc(status: String, corsa: String?, late: Int? = 10) = ServiceCard("s", pax = 1, vehicleType = "sedan", priceTotal = 1.0, status = status, corsaStatus = corsa, isExternal = false, source = "bk", driverLateMinutes = late)
        // Of these cases, only a confirmed ride that is on_the_way can declare a delay.
        assertEquals(listOf(true, false, false), listOf(svc("confirmed", "on_the_way"), svc("confirmed", "on_location"), svc("cancelled", null)).map(LateMinutes::canDeclare))
        // The pill shows 10 until the passenger is aboard, and never when the minutes are 0.
        assertEquals(listOf(10, null, null), listOf(svc("confirmed", null), svc("confirmed", "pax_onboard"), svc("confirmed", null, 0)).map(LateMinutes::pillMinutes))
    }

    @Test
    fun isoTextParsesWithOffsetInstantOrDateAtRomeMidnight() {
        fun at(s: String) = Instant.parse(s).toEpochMilli()
        assertEquals(at("2026-07-01T08:00:00Z"), parseIsoToEpochMillis("2026-07-01T10:00:00+02:00"))
        assertEquals(at("2026-07-01T08:00:00Z"), parseIsoToEpochMillis("2026-07-01T08:00:00Z"))
        // A trimmed bare date means Rome midnight, which is +02:00 in July, so 22:00Z the day
        // before.
        assertEquals(at("2026-06-30T22:00:00Z"), parseIsoToEpochMillis(" 2026-07-01 "))
        // In December Rome is at +01:00, so midnight falls at 23:00Z.
        assertEquals(at("2026-11-30T23:00:00Z"), parseIsoToEpochMillis("2026-12-01"))
        assertNull(parseIsoToEpochMillis("domani"))
    }
}
