package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// Stato di un volo. Tutti i campi sono nullable e opzionali.
@Serializable
data class FlightStatusResponse(
    val status: String? = null,
    val delayMinutes: Int? = null,        // ritardo in minuti
    val estimatedArrival: String? = null, // arrivo stimato
    val scheduledArrival: String? = null, // arrivo programmato
    val originIata: String? = null,       // codice IATA aeroporto di partenza
    val terminal: String? = null,
    val gate: String? = null,
    val checkedAt: String? = null         // momento dell'ultima verifica
)
