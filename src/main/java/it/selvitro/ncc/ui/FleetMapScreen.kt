package it.selvitro.ncc.ui

import com.google.android.gms.maps.model.LatLng
import it.selvitro.ncc.data.FleetPosition
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ROME_ZONE_ID: ZoneId = ZoneId.of("Europe/Rome")
private val FLEET_HHMM: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", Locale.ITALY)

private val COSTIERA_CENTER = LatLng(40.65, 14.45)

/**
 * Always formats in Europe/Rome time, whatever the device zone.
 */
fun fleetHhmm(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ROME_ZONE_ID).format(FLEET_HHMM)

fun fleetTeamCountMessage(count: Int?): String? = when (count) {
    null -> null
    0 -> "Nessun autista in squadra"
    1 -> "1 autista in squadra"
    else -> "$count autisti in squadra"
}

fun fleetLastSeenLabel(updatedAtMs: Long?, nowMs: Long): String {
    if (updatedAtMs == null) return "Posizione live"
    // Negative ages from a timestamp ahead of nowMs fall under 60 and read as updated now.
    // Division truncates, so 90 s shows 1 min and 7199 s shows 1 h.
    val ageSec = ((nowMs - updatedAtMs) / 1000L).toInt()
    return when {
        ageSec < 60 -> "Posizione aggiornata ora"
        ageSec < 3600 -> "Aggiornata ${ageSec / 60} min fa"
        else -> "Aggiornata ${ageSec / 3600} h fa"
    }
}

private val FLEET_ACTIVE_STATES = setOf("on_the_way", "on_location", "pax_onboard")

/**
 * A null or unknown status counts as heading to pickup; only pax_onboard targets the drop-off.
 */
fun fleetTargetIsPickup(corsaStatus: String?): Boolean = corsaStatus != "pax_onboard"

fun fleetRideActive(corsaStatus: String?): Boolean = corsaStatus in FLEET_ACTIVE_STATES
fun fleetSelectedPosition(positions: List<FleetPosition>, selectedId: String?): FleetPosition? =
    selectedId?.let { id -> positions.firstOrNull { it.driverId == id } }

// Accepts a full ISO instant, falling back to a plain date taken as UTC midnight.
private fun parseFleetUpdatedAtMs(iso: String): Long? =
    runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        .getOrNull()

/**
 * The delay must be strictly more than 3 minutes, so an ETA exactly 3:00 past schedule is still on
 * time.
 */
fun fleetEtaLate(etaMs: Long?, scheduledMs: Long?): Boolean =
    etaMs != null && scheduledMs != null && (etaMs - scheduledMs) > 3 * 60_000L

fun fleetEtaText(
    etaMs: Long,
    scheduledMs: Long?,
    isPickup: Boolean,
    liveWarns: Boolean = false,
): String {
    val (badge, sub) = fleetEtaParts(etaMs, scheduledMs, isPickup, liveWarns)
    return if (badge != null) "$badge · $sub" else sub
}

fun fleetEtaParts(
    etaMs: Long,
    scheduledMs: Long?,
    isPickup: Boolean,
    liveWarns: Boolean = false,
): Pair<String?, String> {
    val eta = fleetHhmm(etaMs)
    if (isPickup && scheduledMs != null) {
        // Truncates toward zero, so 3 min 59 s late shows +3′.
        val delayMin = ((etaMs - scheduledMs) / 60_000L).toInt()
        val pickup = "Pick-up ${fleetHhmm(scheduledMs)}"
        if (fleetEtaLate(etaMs, scheduledMs)) return pickup to "stimato $eta (+$delayMin\u2032)"
        if (liveWarns) return pickup to "arrivo stimato $eta"
        return pickup to "in orario (arrivo $eta)"
    }
    // Without a pickup schedule there is no badge, only the ETA.
    return null to "Arrivo stimato $eta"
}

fun fleetArrivalTimesLine(isPickup: Boolean, scheduledMs: Long?, etaMs: Long?): String? {
    val parts = buildList {
        if (isPickup && scheduledMs != null) add(fleetHhmm(scheduledMs))
        if (etaMs != null) add("ETA ${fleetHhmm(etaMs)}")
    }
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}
