package it.selvitro.ncc.ui

import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.BatchExistingPair
import it.selvitro.ncc.data.BatchLocation
import it.selvitro.ncc.data.BatchProposeResult
import it.selvitro.ncc.design.NccCheckState

private val CHEVRON_COLUMN = 28.dp

/** Ordinamento con "Altro" sempre in coda. */
private fun <T> buildBatchTreeByNameAltroLast(name: (T) -> String): Comparator<T> =
    Comparator { a, b ->
        val na = name(a); val nb = name(b)
        // Only the exact, case-sensitive "Altro" goes last; other names compare ignoring case.
        when {
            na == "Altro" && nb == "Altro" -> 0
            na == "Altro" -> 1
            nb == "Altro" -> -1
            else -> String.CASE_INSENSITIVE_ORDER.compare(na, nb)
        }
    }

/** Costruisce l'albero regione → provincia → località dall'elenco piatto. */
fun buildBatchTree(locations: List<BatchLocation>): List<BatchRegion> =
    locations.groupBy { it.region }.map { (region, rows) ->
        BatchRegion(
            region,
            rows.groupBy { it.province }.map { (province, locs) ->
                BatchProvince(
                    province,
                    locs.sortedWith { a, b ->
                        String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
                    },
                )
            }.sortedWith(buildBatchTreeByNameAltroLast { it.name }),
        )
    }.sortedWith(buildBatchTreeByNameAltroLast { it.name })

/** Stato tri-state di una raccolta di slug rispetto a una selezione. */
fun batchCheckState(slugs: List<String>, selection: Set<String>): NccCheckState {
    val selected = slugs.count { it in selection }
    return when {
        // An empty slug list counts as Off, not On, because this branch is tested first.
        selected == 0 -> NccCheckState.Off
        selected == slugs.size -> NccCheckState.On
        else -> NccCheckState.Partial
    }
}

/** Toggle tri-state: tutte → rimuove; parziale/nessuna → aggiunge tutte. */
fun batchToggle(slugs: List<String>, selection: Set<String>): Set<String> =
    when (batchCheckState(slugs, selection)) {
        // Only a full selection is cleared; Partial and Off both select every slug.
        NccCheckState.On -> selection - slugs.toSet()
        else -> selection + slugs
    }

// --- Plan -------------------------------------------------------------------

/**
 * Coppie dirette da inviare (andata e, se richiesto, ritorno), escluse quelle già a listino.
 */
fun computeBatchPlan(
    fromSelection: Set<String>,
    toSelection: Set<String>,
    alsoReturn: Boolean,
    existingPairs: List<BatchExistingPair>,
): BatchPlan {
    val seen = HashSet<String>()
    val candidates = ArrayList<BatchDirectedPair>()
    fun computeBatchPlanAdd(s: String, d: String) {
        // A slug picked on both sides would pair with itself, so such pairs are dropped.
        if (s == d) return
        val key = "$s|$d"
        if (seen.add(key)) candidates.add(BatchDirectedPair(s, d))
    }
    // Sorting both sets makes the candidate order the same for the same selections.
    for (s in fromSelection.sorted()) {
        for (d in toSelection.sorted()) {
            computeBatchPlanAdd(s, d)
            // When the two selections overlap, the return pair can equal a forward pair made
            // earlier (B→A as return of A→B, then B→A again as forward), and the seen set keeps
            // only the first.
            if (alsoReturn) computeBatchPlanAdd(d, s)
        }
    }
    // Pairs already priced are skipped.
    val existing = existingPairs.map { "${it.fromSlug}|${it.toSlug}" }.toSet()
    val fresh = candidates.filter { "${it.from}|${it.to}" !in existing }
    // Skipped count is every candidate found already priced: 6 candidates with 2 on the price list
    // give 4 new pairs and 2 skipped.
    return BatchPlan(fresh, candidates.size - fresh.size)
}

/** numeric > 0, tolera la virgola decimale italiana. */
fun batchParse(s: String): Double? {
    // "12,50" becomes 12.5; "0", negatives and "1.234,5" give null.
    val clean = s.trim().replace(",", ".")
    return clean.toDoubleOrNull()?.takeIf { it > 0 }
}

/** C'è almeno un prezzo valido e almeno una tratta nuova? */
fun batchCanProceed(plan: BatchPlan, sedanNet: String, minivanNet: String): Boolean {
    if (plan.newPairs.isEmpty()) return false
    return batchParse(sedanNet) != null || batchParse(minivanNet) != null
}

// --- Copy helpers -----------------------------------------------------------

fun batchNewPairsLabel(count: Int): String =
    "$count tratt" + if (count == 1) "a nuova" else "e nuove"

fun batchSkippedLabel(skipped: Int): String =
    "· $skipped già a listino (saltate)"

fun batchPreviewCountLabel(count: Int): String =
    if (count == 1) "1 tratta verrà inviata in approvazione."
    else "$count tratte verranno inviate in approvazione."

fun batchSkipWarning(skipped: Int): String =
    "$skipped tratt" + (if (skipped == 1) "a è" else "e sono") +
        " già nel tuo listino e verranno saltate: i prezzi online non cambiano."

/**
 * A net of 100 shows 120 to the customer.
 */
fun batchExposedHint(net: Double): String =
    "Esposto al cliente: " + pricingEur(net * 1.2) + " (netto ×1,2)"

fun batchSuccessMessage(r: BatchProposeResult): String {
    val parts = ArrayList<String>()
    if (r.created > 0) parts.add("${r.created} righe inviate in approvazione")
    if (r.skippedExisting > 0) parts.add("${r.skippedExisting} già a listino saltate")
    if (r.skippedRome > 0) parts.add("${r.skippedRome} coppie zona-Roma risolte su Roma Centro")
    if (r.missingVehicles.isNotEmpty()) parts.add("veicolo mancante: " + r.missingVehicles.joinToString(", "))
    return if (parts.isEmpty()) "Nessuna tratta nuova da inviare" else parts.joinToString(" · ")
}
