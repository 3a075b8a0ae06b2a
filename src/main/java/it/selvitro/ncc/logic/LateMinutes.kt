package it.selvitro.ncc.logic

import it.selvitro.core.model.ServiceCard

/**
 * Dichiarazione di ritardo da parte del driver. Il driver può dichiarare un ritardo solo
 * PRIMA che la corsa sia operativa in sede (`corsa_status` non in
 * on_location/pax_onboard/pax_dropoff/no_show) e finché il servizio non è chiuso.
 *
 * Oggetto puro (nessun Android/Compose né chiamate di rete): validazione/normalizzazione
 * dei minuti e gate di visibilità.
 */
object LateMinutes {

    /** Valori rapidi proposti nell'UI ("Quanto tardi?"). */
    val CHIPS: List<Int> = listOf(5, 10, 15, 20, 30)

    /** Range minimo/massimo accettabile per la risposta manuale. */
    val RANGE: IntRange = 5..120

    /**
     * Stati `corsa_status` per cui il ritardo ha già cessato di avere senso: il servizio è (o è
     * stato) operativo in sede.
     */
    private val ON_SITE_OR_LATER: Set<String> = setOf("on_location", "pax_onboard", "pax_dropoff", "no_show")

    /** Stati `status` (macro-stato di chiusura) per cui il ritardo è escluso. */
    private val CLOSED: Set<String> = setOf("cancelled", "refunded", "no_show")

    /**
     * Normalizza l'input libero dell'utente in minuti interi validi, oppure `null` se non è un
     * numero intero entro [RANGE]. Non alza mai: serve a un textfield che valida in tempo reale.
     */
    fun parse(text: String): Int? {
        // Surrounding spaces are ignored, so " 15 " yields 15. Decimals, signs outside the range
        // and empty text give null, as does 4 or 121.
        val n = text.trim().toIntOrNull() ?: return null
        return if (n in RANGE) n else null
    }

    /**
     * Risolve la risposta finale a partire dal chip selezionato + il testo libero: vince il testo
     * se non è vuoto (valido o no), altrimenti vale il chip.
     */
    fun resolve(chip: Int?, customText: String): Int? =
        if (customText.isBlank()) chip else parse(customText)

    /**
     * Il driver può dichiarare/ritoccare un ritardo SOLO se la corsa non è ancora operativa in
     * sede e non è già chiusa.
     */
    fun canDeclare(s: ServiceCard): Boolean =
        s.corsaStatus !in ON_SITE_OR_LATER && s.status !in CLOSED

    /**
     * Minuti del PILL "+N min" sulla card servizio, o `null` se il ritardo non va mostrato.
     * Il pill compare solo se il driver ha già dichiarato un ritardo (`driverLateMinutes > 0`)
     * E la corsa non è ancora operativa in sede, così sparisce da solo quando il driver arriva.
     */
    fun pillMinutes(s: ServiceCard): Int? {
        // A null value means no delay was declared. Zero or negative values also hide the pill.
        val n = s.driverLateMinutes ?: return null
        // Only the on-site states are checked, not the closed status, so a cancelled trip that
        // never reached the site still shows its pill.
        return if (n > 0 && s.corsaStatus !in ON_SITE_OR_LATER) n else null
    }
}
