/*
 * Unit tests for pure core rules with no Android UI: decoding encoded polylines, reading a first
 * name from a JWT payload, deciding when a no-show is blocked, and choosing the live status pill
 * of a ride. Each test feeds literal inputs to one function and asserts both the chosen result and
 * the inputs that must give null.
 */
package it.selvitro.core

import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.auth.firstNameFromJwt
import it.selvitro.core.maps.decodePolyline
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLivePill
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.noShowBlockReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun decodesGoogleEncodedPolyline() {
        // The documented example of the encoded-polyline format.
        assertEquals(
            listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"),
        )
        // An empty encoding decodes to no points.
        assertEquals(emptyList<LatLng>(), decodePolyline(""))
    }

    @Test
    fun firstNameComesFromTheJwtMetadata() {
        // Builds a header.payload.signature token whose middle part is base64url without padding.
        // Only the payload carries data; the outer parts are placeholders.
        fun jwt(payload: String) = "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"
        // When there is no given_name, the first word of full_name is used, and "name" is ignored.
        assertEquals("Anna", firstNameFromJwt(jwt("""{"user_metadata":{"full_name":"Anna Rossi","name":"X"}}""")))
        // given_name takes precedence over full_name.
        assertEquals("Bea", firstNameFromJwt(jwt("""{"user_metadata":{"given_name":"Bea","full_name":"Anna Rossi"}}""")))
        // A non-string full_name, a payload that is not JSON and a token without dots all give
        // null rather than an exception.
        assertNull(firstNameFromJwt(jwt("""{"user_metadata":{"full_name":1}}""")))
        assertNull(firstNameFromJwt(jwt("not json")))
        assertNull(firstNameFromJwt("no-dots"))
    }

    @Test
    fun noShowIsBlockedOnlyBeforeTheServiceDay() {
        // Arguments are the service date and today. A service on the same day (even as a full
        // timestamp), an earlier one, a missing one or an unparseable one all give null. Only a
        // later day gives a reason, which quotes that date as day/month/year in parentheses.
        assertNull(noShowBlockReason("2026-12-18T09:00:00Z", "2026-12-18"))
        assertNull(noShowBlockReason("2026-12-17", "2026-12-18"))
        assertNull(noShowBlockReason(null, "2026-12-18"))
        assertNull(noShowBlockReason("18/12", "2026-12-18"))
        val reason = noShowBlockReason("2026-12-19", "2026-12-18")
        assertTrue(reason!!.contains("(19/12/2026)"))
    }

    @Test
    fun livePillFollowsItsPriority() {
        // The order under test: no live data or no phase gives no pill. no_show outranks overdue,
        // done outranks stale, and stale in a driver leg outranks overdue.
        assertNull(RideLivePills.pill(null))
        assertNull(RideLivePills.pill(RideLive()))
        assertEquals(RideLivePill.NoShow, RideLivePills.pill(RideLive(phase = "no_show", overdue = true)))
        assertEquals(RideLivePill.Completed, RideLivePills.pill(RideLive(phase = "done", stale = true)))
        assertEquals(RideLivePill.Stale("onboard"), RideLivePills.pill(RideLive(phase = "onboard", stale = true, overdue = true)))
        // A stale flag outside the driver's legs does not count as stale.
        assertEquals(RideLivePill.Overdue("assigned"), RideLivePills.pill(RideLive(phase = "assigned", stale = true, overdue = true)))
        // On departure, a positive lateness shows Late. Zero lateness with departure already
        // reported shows OnTheWay instead.
        assertEquals(RideLivePill.Late(7), RideLivePills.pill(RideLive(phase = "departure", lateMinutes = 7)))
        assertEquals(RideLivePill.OnTheWay, RideLivePills.pill(RideLive(phase = "departure", lateMinutes = 0, done = listOf(RideLiveDone("departure")))))
        // The latest reported leg wins, and on-location carries the Rome time (UTC+1 in winter).
        val live = RideLive(phase = "on_location", done = listOf(RideLiveDone("departure"), RideLiveDone("on_location", "2026-12-18T08:30:00Z")))
        // 08:30 UTC is shown as 09:30, the Rome time for that instant.
        assertEquals(RideLivePill.OnLocation("09:30"), RideLivePills.pill(live))
        // A reported dropoff counts as Completed.
        assertEquals(RideLivePill.Completed, RideLivePills.pill(RideLive(phase = "dropoff", done = listOf(RideLiveDone("dropoff")))))
    }

    @Test
    fun activeNeedsReportsInADriverLegOrOverdue() {
        // An active ride needs a reported driver leg; the phase alone is not enough. Overdue makes
        // even assigned count as active.
        assertTrue(RideLivePills.isActive(RideLive(phase = "onboard", done = listOf(RideLiveDone("onboard")))))
        assertFalse(RideLivePills.isActive(RideLive(phase = "onboard")))
        assertTrue(RideLivePills.isActive(RideLive(phase = "assigned", overdue = true)))
        // Overdue does not rescue a report once the ride is stale.
        assertFalse(RideLivePills.isActive(RideLive(phase = "onboard", overdue = true, stale = true, done = listOf(RideLiveDone("onboard")))))
        // An instant already at +02:00 keeps its clock time, because that is Rome's offset then.
        // Text that is not a date gives null.
        assertEquals("10:00", RideLivePills.romeTime("2026-06-01T10:00:00+02:00"))
        assertNull(RideLivePills.romeTime("yesterday"))
    }
}
