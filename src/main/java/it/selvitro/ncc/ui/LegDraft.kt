package it.selvitro.ncc.ui

/**
 * This is an editable leg. Price and amount to collect are kept as typed text, and fromText and
 * toText default to empty.
 */
data class LegDraft(
    val id: kotlin.Long,
    val date: java.time.LocalDate,
    val time: java.time.LocalTime,
    // Modalità "off-listino"
    val isOffListino: kotlin.Boolean = false,
    val selectedFromSlug: kotlin.String? = null,
    val selectedToSlug: kotlin.String? = null,
    val fromText: kotlin.String = "",
    val toText: kotlin.String = "",
    // Numero di volo

    val flightNumber: kotlin.String = "",
    // Prezzo del leg (stringa digitata)

    val priceText: kotlin.String = "",
    // Importo da incassare (stringa digitata)

    val toCollectText: kotlin.String = "",
    // Leg di ritorno

    val isReturn: kotlin.Boolean = false
)
