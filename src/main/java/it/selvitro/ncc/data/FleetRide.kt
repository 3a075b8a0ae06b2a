package it.selvitro.ncc.data

import it.selvitro.core.model.RideLive
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * Corsa della flotta, con stato live opzionale.
 */
@Serializable
data class FleetRide(
    val refCode: String? = null,
    val slotTime: String? = null,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val guestName: String? = null,
    val pax: Int,
    val childSeat: Boolean = false,
    val corsaStatus: String? = null,
    val live: RideLive? = null,
) {
    /** Pickup epoch ms di oggi (orario dello slot su Europe/Rome). null se slot assente o malformato. */
    val pickupToday: Long? get() = runCatching {
        // Recomputed on every read from today's date in Europe/Rome, so the same slot moves to the
        // next day after midnight. LocalTime.parse accepts "HH:mm" or "HH:mm:ss" (e.g. "08:30"
        // gives today 08:30 Rome time). Its parse exception is caught by runCatching and yields
        // null. A time inside the DST spring-forward gap shifts later.
        slotTime?.let { hhmm ->
            LocalDate.now(ZoneId.of("Europe/Rome"))
                .atTime(LocalTime.parse(hhmm))
                .atZone(ZoneId.of("Europe/Rome"))
                .toInstant()
                .toEpochMilli()
        }
    }.getOrNull()

    /** Etichetta testuale dello stato corsa. */
    val statusLabel: String get() = when (corsaStatus) {
        "on_the_way" -> "In viaggio verso il cliente"
        "on_location" -> "Arrivato al pickup"
        "pax_onboard" -> "Cliente a bordo"
        "pax_dropoff" -> "Corsa completata"
        else -> "In attesa di partenza"
    }
}
