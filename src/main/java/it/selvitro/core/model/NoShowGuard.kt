package it.selvitro.core.model

/**
 * Restituisce il messaggio da mostrare se l'autista NON può segnare il cliente assente, altrimenti
 * null (può). Si può segnare assente solo il giorno del servizio (serviceDay <= oggi).
 */
fun noShowBlockReason(serviceDay: String?, today: String): String? {
    val day = serviceDay?.take(10).orEmpty()
    // A missing or malformed day never blocks marking no-show.
    if (day.isEmpty() || day.length != 10) return null
    // Lexicographic compare works only because both values are zero-padded yyyy-MM-dd strings.
    if (day <= today) return null
    val parts = day.split("-")
    // Reorders to dd/mm/yyyy for display.
    val ddmm = if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else day
    return "Il cliente non si può segnare assente prima del giorno del servizio ($ddmm). Se non puoi fare " +
        "la corsa, rifiutala o avvisa SelviTro."
}
