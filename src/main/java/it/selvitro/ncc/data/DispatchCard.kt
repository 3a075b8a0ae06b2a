package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Corsa in dispatch.
 *
 * I timestamp sono stringhe ISO-8601; si espongono le versioni già convertite in epoch-ms via
 * [pickupAtValue] / [createdAtValue] / [windowEndsAtValue].
 *
 * Campi **gruppati** (nullable, default `null`):
 * - `groupId`            : id del gruppo che lega le leg
 * - `groupSeq`           : ordine della leg
 * - `groupLegCount`      : numero totale di leg
 * - `groupPriceTotal`    : totale gruppo
 * - `groupDriverNet`     : netto totale per l'autista
 * - `groupQuoteRequired` : true → il gruppo richiede quotazione manuale
 * - `groupLabel`         : etichetta leggibile del gruppo
 *
 * Campi della **sosta**:
 * - `stopName`    : nome della sosta
 * - `stopMinutes` : durata in minuti
 *
 * Campi della **contro-offerta**:
 * - `counterMinNet`, `counterMaxNet` : range di offerta
 *
 * @param id            id del dispatch
 * @param fromName      nome del punto di partenza
 * @param toName        nome della destinazione
 * @param pickupAt      ISO-8601 dell'orario di ritiro
 * @param pax           numero passeggeri
 * @param vehicleType   tipo di veicolo
 * @param luggage       eventuali bagagli
 * @param childSeat     true se è richiesto un seggiolino
 * @param flightNumber  eventuale numero di volo
 * @param priceTotal    prezzo lordo della corsa
 * @param driverNet     netto per l'autista
 * @param nightSurcharge true se si applica la maggiorazione notturna
 * @param createdAt     ISO-8601 della creazione
 * @param status        stato corsa
 * @param windowEndsAt  ISO-8601 della fine finestra accettazione
 * @param jobKind       tipo di corsa (es. "tour"); `null` se non valorizzato
 * @param durationHours durata in ore
 * @param returnsToOrigin true se la corsa torna al punto di partenza
 * @param quoteRequired true se la corsa richiede quotazione manuale
 * @param groupId           id del gruppo
 * @param groupSeq          ordine della leg nel gruppo
 * @param groupLegCount     numero totale di leg nel gruppo
 * @param groupPriceTotal   totale gruppo
 * @param groupDriverNet    netto totale gruppo per l'autista
 * @param groupQuoteRequired true se il prezzo del gruppo richiede quotazione manuale
 * @param groupLabel        etichetta leggibile del gruppo
 * @param stopName          nome della sosta se presente
 * @param stopMinutes       durata in minuti della sosta
 * @param counterMinNet     offerta minima nella contro-offerta
 * @param counterMaxNet     offerta massima nella contro-offerta
 */
@Serializable
data class DispatchCard(
    val id: String,
    val fromName: String,
    val toName: String,
    val pickupAt: String,
    val pax: Int,
    val vehicleType: String,
    val luggage: String? = null,
    val childSeat: Boolean = false,
    val flightNumber: String? = null,
    val priceTotal: Double,
    val driverNet: Double,
    val nightSurcharge: Boolean,
    val createdAt: String,
    val status: String,
    val windowEndsAt: String? = null,
    val jobKind: String? = null,
    val durationHours: Double? = null,
    val returnsToOrigin: Boolean? = null,
    val quoteRequired: Boolean? = null,
    val groupId: String? = null,
    val groupSeq: Int? = null,
    val groupLegCount: Int? = null,
    val groupPriceTotal: Double? = null,
    val groupDriverNet: Double? = null,
    val groupQuoteRequired: Boolean? = null,
    val groupLabel: String? = null,
    val stopName: String? = null,
    val stopMinutes: Int? = null,
    val counterMinNet: Double? = null,
    val counterMaxNet: Double? = null,
) {
    /** true se [jobKind] è "tour". */
    val isTour: Boolean get() = jobKind == "tour"
    /** Epoch-ms del ritiro ([pickupAt]). */
    val pickupAtValue: Long? get() = parseIsoToEpochMillis(pickupAt)

    /** Epoch-ms della creazione ([createdAt]). */
    val createdAtValue: Long? get() = parseIsoToEpochMillis(createdAt)

    /** Epoch-ms della fine finestra accettazione, o `null` se non presente. */
    val windowEndsAtValue: Long? get() = windowEndsAt?.let { parseIsoToEpochMillis(it) }

    /** true se la corsa richiede quotazione manuale. */
    val isQuoteRequired: Boolean get() = quoteRequired == true

    /** Destinazione da mostrare, ricavata da [toName] e dalla sosta tramite [Sosta]. */
    val destinationName: String get() = Sosta.destinazionePulita(toName, stopName, stopMinutes)

    /** Riassunto della sosta. */
    val stopSummary: String? get() = Sosta.riassunto(stopName, stopMinutes)

    /** Riga etichettata della sosta. */
    val stopSummaryLabelled: String? get() = Sosta.riassuntoEtichettato(stopName, stopMinutes)
}
