package it.selvitro.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** Carta servizio: dati di un servizio di transfer come mostrati nell'app. */
@Serializable
data class ServiceCard(
    val id: String,
    val refCode: String? = null,
    val date: String? = null,      // ISO yyyy-MM-dd
    val slotTime: String? = null,  // HH:MM
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val routeLabel: String? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val pax: Int,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
    val notes: String? = null,
    val flightNumber: String? = null,        // numero del volo
    val flightStatus: String? = null,        // stato del volo
    val flightDelayMinutes: Int? = null,     // minuti di ritardo del volo (null = nessun ritardo noto)
    val flightEstimatedArrival: String? = null, // ISO — arrivo previsto (null se sconosciuto)
    val trainNumber: String? = null,         // numero del treno
    val trainCarrier: String? = null,        // vettore ferroviario — null = non noto
    val trainStatus: String? = null,         // stato del treno
    val trainDelayMinutes: Int? = null,      // minuti di ritardo del treno (null = nessun ritardo noto)
    val trainEstimatedArrival: String? = null, // ISO — arrivo previsto (null se sconosciuto)
    val vehicleType: String,
    val priceTotal: Double,        // totale servizio
    val depositAmount: Double? = null,
    val balanceAmount: Double? = null,
    val balanceStatus: String? = null,
    val balanceMethod: String? = null,
    val balancePaidAt: String? = null,
    val balanceAuto: Boolean? = null,
    val status: String,
    val corsaStatus: String? = null,
    val assignedVehicleId: String? = null,
    val assignedDriverId: String? = null,
    val assignedDriverName: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestLocale: String? = null,
    val trackingUrl: String? = null,
    val isExternal: Boolean,
    val cedibile: Boolean? = null,
    val serviceSheetUrl: String? = null,
    val contattato: Boolean? = null,
    val source: String,            // "bk" = servizio dell'agenzia
    val supplierName: String? = null,
    val createdAt: String? = null,   // ISO 8601, quando il servizio è stato creato. null ⇒ ignota
    /** Link WhatsApp per il cliente ospite. */
    val guestWaUrl: String? = null,
    val vehicleLocked: Boolean = false, // veicolo bloccato sul servizio
    val stopName: String? = null,
    val stopMinutes: Int? = null,
    val driverLateMinutes: Int? = null,  // minuti di ritardo segnalati dall'autista (null = non segnalato)
    val driverLateAt: String? = null,    // ISO quando ha segnalato il ritardo
    val live: RideLive? = null,
    val checkpoint: RideCheckpoint? = null,
    val checkpointDone: List<RideLiveDone>? = null,
) {
    /** Creazione in epoch millis; accetta offset, instant o sola data (mezzanotte a Roma). */
    val createdAtValue: Long?
        get() = createdAt?.trim()?.takeIf { it.isNotEmpty() }?.let { s ->
            runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(s).toEpochMilli() }
                .recoverCatching {
                    // A date-only value falls back to midnight in Rome, so it sorts before any
                    // timed value on the same day.
                    LocalDate.parse(s).atStartOfDay(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
                }
                .getOrNull()
        }

    /** Inizio previsto (data + orario, fuso di Roma) in epoch millis; null se mancante o non valido. */
    val scheduledStart: Long?
        get() = runCatching {
            val d = date
            val t = slotTime
            if (d != null && t != null) {
                // Unparseable date or time throws inside runCatching and yields null. In a
                // daylight-saving gap java.time moves the time forward, and in an overlap it takes
                // the earlier offset.
                LocalDate.parse(d).atTime(LocalTime.parse(t))
                    .atZone(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
            } else {
                null
            }
        }.getOrNull()

    val agencyLabel: String
        get() {
            // Exact, case-sensitive match: only "bk" gets the agency label.
            if (source == "bk") return "Harbor Lane"
            val name = supplierName?.trim()
            // A blank or whitespace-only supplier name counts as missing and falls back to
            // "Diretto".
            return if (!name.isNullOrEmpty()) name else "Diretto"
        }

    val flightEstimatedArrivalLabel: String?
        get() {
            val raw = flightEstimatedArrival ?: return null
            // The offset form is tried first, then the instant form. A string with neither, such
            // as a bare local time, fails both and the label becomes null rather than throwing.
            val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }
                .recoverCatching { Instant.parse(raw) }
                .getOrNull() ?: return null
            // Times are always shown in Rome local time whatever offset the source string carries,
            // so 12:30Z shows as 13:30 in winter and 14:30 in summer.
            val time = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            // Zero-padded so that 9:05 renders as "09:05".
            val hhmm = "%02d:%02d".format(time.hour, time.minute)
            val delay = flightDelayMinutes
            // A delay only appears from 15 minutes up: 14 gives "Arrivo stimato 13:30", 15 gives
            // "Arrivo stimato 13:30 (+15 min)". A null delay never adds the suffix.
            return if (delay != null && delay >= 15) {
                "Arrivo stimato $hhmm (+$delay min)"
            } else {
                "Arrivo stimato $hhmm"
            }
        }

    val trainEstimatedArrivalLabel: String?
        get() {
            val raw = trainEstimatedArrival ?: return null
            // Same parse chain as the flight label, so both fields accept identical formats.
            val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }
                .recoverCatching { Instant.parse(raw) }
                .getOrNull() ?: return null
            val time = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            val hhmm = "%02d:%02d".format(time.hour, time.minute)
            val delay = trainDelayMinutes
            // Same 15-minute threshold as the flight label, so both kinds of arrival show delays
            // the same way.
            return if (delay != null && delay >= 15) {
                "Arrivo stimato $hhmm (+$delay min)"
            } else {
                "Arrivo stimato $hhmm"
            }
        }
}
