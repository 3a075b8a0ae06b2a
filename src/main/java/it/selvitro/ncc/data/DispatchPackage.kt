package it.selvitro.ncc.data

import it.selvitro.ncc.ui.DispatchFormat

/**
 * Un "pacchetto" di dispatch: 1..N corse collegate (andata+ritorno, multi-tratta).
 *
 * Una corsa singola è un pacchetto da 1 tratta. I campi `server*` arrivano dal
 * server; quando sono null i valori si derivano dalle tratte (round-trip a 2,
 * somme di prezzo e netto).
 *
 * Regole:
 * - il pacchetto si quota TUTTO-O-NIENTE: nessuna quotazione per singola tratta.
 * - al driver si mostra il netto; la commissione è la differenza col prezzo.
 * - se l'app non conosce tutte le tratte dichiarate il pacchetto non si quota.
 */
data class DispatchPackage(
    /** Tratta "di testa": la prima per groupSeq, orario di partenza e id. */
    val lead: DispatchCard,
    val legs: List<DispatchCard>,
    // Contesto lato server (null → ripiegare sull'euristica).
    val serverLabel: String? = null,
    val declaredLegCount: Int? = null,
    val serverRoundTrip: Boolean? = null,
    val serverPriceTotal: Double? = null,
    val serverDriverNet: Double? = null,
    val serverQuoteRequired: Boolean? = null,
    val serverCounterMinNet: Double? = null,
    val serverCounterMaxNet: Double? = null,
    /** Scadenza della finestra (ISO). Con più tratte vale la minima
     *  (vedi fromMembers). */
    val windowEndsAt: String? = null,
) {
    /** Chiave del pacchetto: il groupId della tratta di testa, altrimenti il suo id. */
    val id: String get() = lead.groupId ?: lead.id
    /** Tratte dichiarate (multi-tratta) o, se più alte, quelle presenti:
     *  se mancano tratte l'app non deve quotare. */
    val legCount: Int get() = maxOf(legs.size, declaredLegCount ?: 0)
    val isPackage: Boolean get() = legCount > 1
    /** True se almeno una tratta richiede un seggiolino. */
    val childSeat: Boolean get() = legs.any { it.childSeat }
    /**
     * Missing legs can only come from declaredLegCount, because legCount is never below legs.size.
     */
    val hasMissingLegs: Boolean get() = legCount > legs.size
    val canQuote: Boolean get() = !hasMissingLegs
    /** Scadenza della finestra in millisecondi epoch (null se assente). */
    val windowEndsAtValue: Long? get() = windowEndsAt?.let { parseIsoToEpochMillis(it) }

    /**
     * A server value of true still counts only when there are exactly 2 legs. With no server
     * value, two legs whose endpoints mirror each other count as a round trip, for example A→B
     * followed by B→A.
     */
    val isRoundTrip: Boolean
        get() = serverRoundTrip?.let { it && legCount == 2 } ?: (legs.size == 2 &&
                legs[0].fromName == legs[1].destinationName &&
                legs[0].destinationName == legs[1].fromName)

    /** Titolo per la lista: il TIPO del pacchetto. */
    val title: String get() = when {
        // Tour: durata e rientro vivono in tourCommitment, non nel titolo.
        lead.isTour -> "Tour · ${lead.destinationName}"
        // A single ride shows only its route. Tours are checked first, so a tour keeps the "Tour"
        // title even when it has one leg.
        !isPackage -> "${lead.fromName} → ${lead.destinationName}"
        isRoundTrip -> "Andata e ritorno"
        else -> "$legCount tratte"
    }

    /** Impegno di un tour leggibile in un'occhiata ("3 ore · rientro a {partenza}");
     *  null se non è un tour o non c'è nulla da mostrare. */
    val tourCommitment: String? get() {
        if (!lead.isTour) return null
        val parts = mutableListOf<String>()
        // Zero, negative or missing durations are left out rather than shown as "0 ore".
        lead.durationHours?.takeIf { it > 0 }?.let { h ->
            val amount = if (h == Math.floor(h)) h.toInt().toString() else "%.1f".format(h)
            parts.add("$amount ore")
        }
        if (lead.returnsToOrigin == true) parts.add("rientro a ${lead.fromName}")
        // With neither a duration nor a return to origin, this returns null so that no empty line
        // is shown.
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** Etichetta compatta: "Tour · {stop}" per i tour, altrimenti la tratta di
     *  testa; per i pacchetti l'etichetta del server o "+ N tratte". */
    val compactLabel: String get() = when {
        lead.isTour -> "Tour · ${lead.destinationName}"
        !isPackage -> "${lead.fromName} → ${lead.destinationName}"
        else -> serverLabel?.takeIf { it.isNotEmpty() } ?: run {
            val extra = legCount - 1
            val suffix = if (extra == 1) "tratta" else "tratte"
            "${lead.fromName} → ${lead.destinationName} + $extra $suffix"
        }
    }

    /** Soste del pacchetto, una per tratta che ne ha, in ordine. */
    val stopSummaries: List<String> get() = legs.mapNotNull { it.stopSummaryLabelled }
    /**
     * This is true when at least one leg has a stop label.
     */
    val hasStop: Boolean get() = stopSummaries.isNotEmpty()

    // ---- Economia di testata (il driver vede il NETTO; la commissione è la differenza) ----

    /** Totale al cliente: per i pacchetti quello del server, altrimenti la
     *  somma delle tratte. */
    val priceTotal: Double get() = if (isPackage) (serverPriceTotal ?: legs.sumOf { it.priceTotal }) else lead.priceTotal

    /** Netto driver: per i pacchetti quello del server, altrimenti la somma delle tratte. */
    val driverNet: Double get() = if (isPackage) (serverDriverNet ?: legs.sumOf { it.driverNet }) else lead.driverNet

    /** Commissione sopra il netto driver: mai negativa. */
    val commission: Double get() = maxOf(priceTotal - driverNet, 0.0)

    /** Serve una quotazione? Per i pacchetti decide il server; in sua assenza
     *  basta una tratta che la richieda o senza netto. */
    val isQuoteRequired: Boolean get() = if (isPackage) {
        // An explicit false from the server wins, even over a leg that has no net. The leg check
        // runs only when the server value is null.
        serverQuoteRequired
            ?: (lead.isQuoteRequired || legs.any { it.isQuoteRequired || it.driverNet <= 0 })
    } else {
        lead.isQuoteRequired
    }

    // ---- Controproposta sul NETTO ----

    /** Minimo del netto proponibile (server se presente, altrimenti LEG_NET_MIN). */
    val netMin: Double get() = serverCounterMinNet ?: LEG_NET_MIN
    /** Massimo del netto proponibile (server, altrimenti LEG_NET_MAX per vettura). */
    val netMax: Double get() = serverCounterMaxNet ?: (LEG_NET_MAX * maxOf(legCount, 1))

    /** Unica frase del range. */
    val netRangeLabel: String get() = "tra ${DispatchFormat.euroInline(netMin)} e ${DispatchFormat.euroInline(netMax)}"

    /** Il netto proposto rientra nel range. */
    fun isNetInRange(value: Double): Boolean = value >= netMin && value <= netMax

    /** Frase tutto-o-niente, solo per i pacchetti. */
    val allOrNothingNote: String? get() =
        if (isPackage) "Quotando accetti tutte e $legCount le tratte: non è possibile quotarne solo una parte." else null
    /**
     * This note is non-null exactly when canQuote is false.
     */
    val missingLegsNote: String? get() =
        if (hasMissingLegs) "Questo pacchetto ha $legCount tratte ma l'app ne conosce ${legs.size}: aggiorna l'app per quotarlo." else null

    /** `groupId` da passare alle azioni: presente SOLO per i pacchetti multi-tratta. */
    val groupIdForActions: String? get() = if (isPackage) lead.groupId else null
    val legIds: List<String> get() = legs.map { it.id }

    companion object {
        /** Pacchetto dalla card del server, con le tratte ordinate. */
        fun fromCard(card: DispatchPackageCard): DispatchPackage {
            // Sorting an empty list yields an empty list, so the fallback to card.legs.first()
            // also finds nothing and throws NoSuchElementException. A card always needs at least
            // one leg.
            val legs = sorted(card.legs)
            return DispatchPackage(
                lead = legs.firstOrNull() ?: card.legs.first(),
                legs = legs,
                serverLabel = card.label,
                declaredLegCount = card.legsCount,
                serverRoundTrip = card.roundTrip,
                serverPriceTotal = card.priceTotal,
                serverDriverNet = card.driverNet,
                serverQuoteRequired = card.quoteRequired,
                serverCounterMinNet = card.counterMinNet,
                serverCounterMaxNet = card.counterMaxNet,
                windowEndsAt = card.windowEndsAt,
            )
        }

        /**
         * The package takes its group label, count and totals from the lead leg only, not from the
         * other members. An empty members list throws NoSuchElementException.
         */
        fun fromMembers(members: List<DispatchCard>): DispatchPackage {
            val legs = sorted(members)
            val lead = legs.firstOrNull() ?: members.first()
            return DispatchPackage(
                lead = lead,
                legs = legs,
                serverLabel = lead.groupLabel,
                declaredLegCount = lead.groupLegCount,
                serverRoundTrip = null, // si deriva dalle tratte
                // Totali di gruppo della tratta di testa (se assenti il getter
                // somma le tratte).
                serverPriceTotal = lead.groupPriceTotal,
                serverDriverNet = lead.groupDriverNet,
                serverQuoteRequired = lead.groupQuoteRequired,
                serverCounterMinNet = lead.counterMinNet,
                serverCounterMaxNet = if (legs.size == 1) lead.counterMaxNet else null,
                // Il valore minimo tra le tratte che lo hanno, null se nessuna.
                windowEndsAt = legs.mapNotNull { it.windowEndsAt }.minOrNull(),
            )
        }

        /** Corsa singola = pacchetto da 1 tratta. */
        fun single(card: DispatchCard): DispatchPackage = fromMembers(listOf(card))

        /**
         * Legs with no groupSeq go after the numbered ones, and legs with no pickup time go after
         * the timed ones. The id breaks ties, so the order is the same on every call.
         */
        fun sorted(cards: List<DispatchCard>): List<DispatchCard> =
            cards.sortedWith(
                compareBy<DispatchCard> { it.groupSeq ?: Int.MAX_VALUE }
                    .thenBy { it.pickupAtValue ?: Long.MAX_VALUE }
                    .thenBy { it.id }
            )

        /** Tetto del netto proponibile PER VETTURA. */
        const val LEG_NET_MAX = 20000.0

        /** Minimo del netto proponibile. */
        const val LEG_NET_MIN = 50.0
    }
}
