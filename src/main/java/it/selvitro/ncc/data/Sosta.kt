package it.selvitro.ncc.data

/**
 * Sosta intermedia: formattazione di durata ed etichetta della sosta.
 *
 * Solo i riassunti INTEGRALI (`riassunto`/`riassuntoEtichettato`) sono
 * localizzati in italiano ("e", "ora"/"ore", "minuto"/"minuti"); le etichette COMPATTE
 * (`etichettaServer`/`durataCompatta`) usano SEMPRE abbreviazioni inglesi ("min", "h").
 */
object Sosta {

    /** Durata in parole per la timeline (es. "1 ora e 5 minuti" / "2 ore" / "45 minuti"). */
    fun durataEstesa(minuti: Int?): String? {
        val m = minuti ?: return null
        // Zero or negative minutes count as no duration, so the label-only forms are used.
        if (m <= 0) return null
        val h = m / 60
        val r = m % 60
        val o = if (h == 1) "ora" else "ore"
        // The plural depends on the remainder alone. For example, 61 gives "1 ora e 1 minuto".
        val min = if (r == 1) "minuto" else "minuti"
        return when {
            h == 0 -> "$r $min"
            r == 0 -> "$h $o"
            else -> "$h $o e $r $min"
        }
    }

    /** Durata breve per l'etichetta fallback ("45 min" / "2h" / "2h05"). */
    fun durataCompatta(minuti: Int?): String? {
        val m = minuti ?: return null
        if (m <= 0) return null
        val h = m / 60
        val r = m % 60
        return when {
            h == 0 -> "$r min"
            r == 0 -> "${h}h"
            else -> "${h}h${r.toString().padStart(2, '0')}"
        }
    }

    /**
     * Etichetta compatta prefissata "Sosta" (es. "Sosta Museo 1h05"),
     * oppure null se mancano sia l'etichetta sia una durata valida.
     */
    fun etichettaServer(label: String?, minuti: Int?): String? {
        val trimmato = label?.trim()?.ifEmpty { null }
        val durata = durataCompatta(minuti)
        // A label alone still gives "Sosta Museo", and a duration alone gives "Sosta 45 min". Only
        // when both are missing is there no label.
        if (trimmato == null && durata == null) return null
        return listOfNotNull("Sosta", trimmato, durata).joinToString(" ")
    }

    /** Riassunto esteso localizzato del summary ("Museo · 1 ora e 5 minuti"). */
    fun riassunto(label: String?, minuti: Int?): String? {
        val trimmato = label?.trim()?.ifEmpty { null }
        val durata = durataEstesa(minuti)
        if (trimmato == null && durata == null) return null
        return listOfNotNull(trimmato, durata).joinToString(" · ")
    }

    /** Riassunto esteso *con prefisso* "Sosta …". */
    fun riassuntoEtichettato(label: String?, minuti: Int?): String? {
        // Null from riassunto propagates, so a bare "Sosta" is never returned.
        val r = riassunto(label, minuti) ?: return null
        return "Sosta $r"
    }

    /**
     * Rimuove dal nome destinazione il suffisso ridondante " · Sosta …"
     * (etichetta compatta), se presente.
     */
    fun destinazionePulita(toName: String, label: String?, minuti: Int?): String {
        val compatta = etichettaServer(label, minuti)
        // The name is only trimmed when it ends with the exact compact label that etichettaServer
        // builds from the same inputs.
        return if (compatta != null && toName.endsWith(" \u00b7 $compatta")) {
            // The 3 covers the " · " separator (space, middle dot, space). Example: "Roma · Sosta
            // Museo 1h05" loses " · Sosta Museo 1h05" and becomes "Roma".
            toName.dropLast(compatta.length + 3)
        } else {
            toName
        }
    }
}
