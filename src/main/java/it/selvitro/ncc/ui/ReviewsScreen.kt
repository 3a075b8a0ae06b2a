package it.selvitro.ncc.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The error messages repeat these limits as text; keep them in step.
 */
const val REVIEW_REPLY_MIN = 2
const val REVIEW_REPLY_MAX = 1000

/**
 * Length is counted after trimming, so whitespace-only text fails; both bounds are inclusive.
 */
fun reviewReplyValid(text: String): Boolean {
    val len = text.trim().length
    return len in REVIEW_REPLY_MIN..REVIEW_REPLY_MAX
}

/** Messaggio leggibile per gli errori della risposta a una recensione. */
fun reviewReplyErrorMessage(raw: String?): String = when (raw) {
    "forbidden" -> "Non puoi rispondere a questa recensione."
    "not_found" -> "Recensione non trovata."
    "reply_too_short" -> "La risposta è troppo corta (minimo 2 caratteri)."
    "reply_too_long" -> "La risposta è troppo lunga (massimo 1000 caratteri)."
    "review_rejected" -> "Questa recensione è stata rifiutata: non si può rispondere."
    // A null or empty code is treated as a network failure; unknown codes are shown as received.
    null, "" -> "Errore di rete. Riprova."
    else -> raw
}

/**
 * A fixed Rome zone makes the same instant show the same day on every device; 23:30Z in summer is
 * already the next day.
 */
private val reviewDateFormatter =
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALY).withZone(ZoneId.of("Europe/Rome"))

/** Data ISO formattata; se non è leggibile restituisce il testo originale. */
fun reviewDateLabel(iso: String?): String? = iso?.let {
    // Anything Instant.parse rejects, such as a date without a time, is returned unchanged instead
    // of throwing.
    runCatching { reviewDateFormatter.format(Instant.parse(it)) }.getOrElse { iso }
}

/**
 * The Italian locale gives a decimal comma: 4.46 becomes "4,5".
 */
fun reviewsAvgLabel(rating: Double): String = "%.1f".format(Locale.ITALY, rating)

/** Larghezza (0..1) di una barra della distribuzione rispetto al totale. */
fun reviewsDistFraction(count: Int, total: Int): Float =
    if (total <= 0) 0f else (count.toFloat() / total).coerceIn(0f, 1f)

fun reviewsTotalLabel(total: Int): String =
    if (total == 1) "1 recensione" else "$total recensioni"

fun reviewsPublicLabel(publicCount: Int): String =
    if (publicCount == 1) "1 visibile sul sito" else "$publicCount visibili sul sito"

/**
 * Nota privacy sotto una recensione, solo testo per il venditore.
 * Dipende solo da [blockReason]; [moderationStatus] non viene usato.
 */
fun reviewPrivacyNote(blockReason: String?, moderationStatus: String?): String =
    if ((blockReason ?: "moderation") == "rating") {
        "Voto basso: conta nel tuo punteggio, sul sito si apre in fondo alla pagina."
    } else {
        "In attesa di moderazione: sarà visibile sul sito dopo il controllo."
    }

/** `Aggiorna` se esiste già una risposta, altrimenti `Pubblica`. */
fun reviewReplyButtonTitle(existingReply: String?): String =
    if (existingReply.isNullOrBlank()) "Pubblica risposta" else "Aggiorna risposta"

/** Nota di troncamento. `null` se tutte mostrate. */
fun reviewsTruncationNote(total: Int, shown: Int): String? =
    if (total > shown && shown > 0) "Mostrate le ultime $shown recensioni di $total." else null

/**
 * Una colonna di una disposizione a due colonne: indici pari a sinistra,
 * dispari a destra.
 */
fun <T> reviewsColumn(items: List<T>, left: Boolean): List<T> =
    items.filterIndexed { i, _ -> (i % 2 == 0) == left }
