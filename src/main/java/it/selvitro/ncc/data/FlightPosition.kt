package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Posizione aggiornata di un volo. */
@Serializable
data class FlightPosition(
    val lat: Double,
    val lng: Double,
    val headingDeg: Double? = null,
    val altitudeFt: Double? = null,
    val source: String,
    val updatedAt: String,
    val originIata: String? = null,
    val destinationIata: String? = null,
    val progressPct: Double? = null,
)
