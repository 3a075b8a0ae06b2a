package it.selvitro.ncc.ui

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.PricingUpsertBody
import it.selvitro.ncc.data.RouteEntry
import it.selvitro.ncc.data.RouteLocation
import it.selvitro.ncc.data.RouteRow
import java.text.Normalizer
import java.util.Locale

const val PRICING_OTHER_REGION = "Altre località"
private val PRICING_PLACEHOLDER = listOf(
    RouteRow("a", "Napoli Aeroporto", "b", "Sorrento", 100.0, 130.0, true, "approved"),
    RouteRow("a", "Napoli Aeroporto", "c", "Positano", 130.0, 160.0, true, "approved"),
)

internal fun byLocalita(pairs: List<RouteRow>): List<LocalitaGroup> {
    val counts = HashMap<String, Int>()
    for (r in pairs) {
        counts[r.fromName] = (counts[r.fromName] ?: 0) + 1
        counts[r.toName] = (counts[r.toName] ?: 0) + 1
    }
    // The most frequent place is the hub; each route is grouped under its other end.
    val hub = counts.maxByOrNull { it.value }?.key
    val order = LinkedHashMap<String, MutableList<RouteRow>>()
    for (r in pairs) {
        // Each route is keyed by its end that is not the hub. If both ends are the hub, the key is
        // the hub. If there is no hub (empty input) or the route doesn't touch it, the key is
        // toName.
        val key = when (hub) {
            r.toName -> if (r.fromName == hub) r.toName else r.fromName
            r.fromName -> if (r.toName == hub) r.fromName else r.toName
            else -> r.toName
        }
        order.getOrPut(key) { mutableListOf() }.add(r)
    }
    return order.entries.map { (name, items) ->
        LocalitaGroup(name, items.sortedWith { a, b -> (a.fromName + a.toName).compareTo(b.fromName + b.toName) })
    }.sortedWith { a, b -> a.name.compareTo(b.name, ignoreCase = true) }
}

/** Lowercase + strip diacritics for tolerant matching. */
private fun foldSearch(text: String): String {
    val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
    return decomposed.replace("\\p{Mn}+".toRegex(), "").lowercase(Locale.getDefault())
}

internal fun filteredPricing(pairs: List<RouteRow>, query: String): List<RouteRow> {
    val q = foldSearch(query.trim())
    if (q.isEmpty()) return pairs
    // Both ends are joined with a space, so a query can span "to from" names.
    return pairs.filter { foldSearch("${it.toName} ${it.fromName}").contains(q) }
}

internal fun destinationOptions(locations: List<RouteLocation>, fromSlug: String): List<RouteLocation> =
    locations.filter { it.slug != fromSlug }

fun pricingEur(v: Double): String {
    // Rounds to cents first, so 99.999 shows "€100" and 12.5 shows "€12.50".
    val r = Math.round(v * 100.0) / 100.0
    return if (r % 1.0 == 0.0) "€${r.toInt()}" else "€${"%.2f".format(Locale.US, r)}"
}

/**
 * No rounding here: 12.5 gives "12.50" and 100.0 gives "100".
 */
fun pricingPlain(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(Locale.US, v)

/**
 * Accepts a comma decimal, so "12,5" gives 12.5. Zero, negatives and text like "1,234.5" give
 * null.
 */
fun pricingParse(s: String): Double? = s.trim().replace(",", ".").toDoubleOrNull()?.takeIf { it > 0 }

fun pricingIsNewRoute(isEdit: Boolean, fromSlug: String, toSlug: String, routes: List<RouteEntry>): Boolean =
    !isEdit && fromSlug.isNotEmpty() && toSlug.isNotEmpty() &&
        (routes.isEmpty() || routes.none { it.fromSlug == fromSlug && it.toSlug == toSlug })

fun pricingFormValid(fromSlug: String, toSlug: String, sedanNet: String, minivanNet: String): Boolean {
    if (fromSlug.isEmpty() || toSlug.isEmpty() || fromSlug == toSlug) return false
    // One positive price, sedan or minivan, is enough.
    return pricingParse(sedanNet) != null || pricingParse(minivanNet) != null
}

fun saveToast(status: String?): BkToastData =
    if (status == "pending") BkToastData("Tratta inviata in approvazione", BkChipTone.Amber)
    else BkToastData("Prezzo aggiornato — è già live", BkChipTone.Ok)

fun toggleToast(wasActive: Boolean): BkToastData =
    BkToastData(if (wasActive) "Tratta sospesa" else "Tratta attivata", BkChipTone.Ok)

fun pricingSaveButtonTitle(isEdit: Boolean, isNewRoute: Boolean): String = when {
    isEdit -> "Salva prezzo"
    isNewRoute -> "Invia in approvazione"
    else -> "Salva e pubblica"
}

fun pricingAlsoReturnTitle(isEdit: Boolean): String =
    if (isEdit) "Aggiorna anche il ritorno (stessi prezzi)" else "Crea anche il ritorno (stessi prezzi)"

fun pricingUpsertBody(
    fromSlug: String,
    toSlug: String,
    sedanNet: String,
    minivanNet: String,
    alsoReturn: Boolean,
    isNewRoute: Boolean,
): PricingUpsertBody = PricingUpsertBody(
    fromSlug,
    toSlug,
    pricingParse(sedanNet),
    pricingParse(minivanNet),
    if (alsoReturn) true else null,
    null,
    null,
    if (isNewRoute) true else null,
)

/** Altre località last, the rest case-insensitive A→Z. */
private val regionOrder = Comparator<String> { a, b ->
    when {
        a == b -> 0
        // Equality is checked first so the fallback region compares equal to itself.
        a == PRICING_OTHER_REGION -> 1
        b == PRICING_OTHER_REGION -> -1
        else -> a.compareTo(b, ignoreCase = true)
    }
}

fun pricingRegionGroups(pairs: List<RouteRow>, locations: List<RouteLocation>): List<PricingRegionGroup> {
    val regionBySlug = HashMap<String, String?>(locations.size, 1f)
    for (l in locations) regionBySlug[l.slug] = l.region
    val regionByName = HashMap<String, String?>()
    // On duplicate names the first location's region is kept. Duplicate slugs in regionBySlug keep
    // the last.
    for (l in locations) regionByName.putIfAbsent(l.name, l.region)
    val byRegion = LinkedHashMap<String, MutableList<LocalitaGroup>>()
    for (loc in byLocalita(pairs)) {
        val p = loc.pairs.firstOrNull()
        val locSlug = p?.let {
            when (loc.name) {
                it.toName -> it.toSlug
                it.fromName -> it.fromSlug
                else -> null
            }
        }
        // The slug comes from the first pair's end named like the group. A missing slug or a null
        // region falls back to a name match, then to PRICING_OTHER_REGION.
        val region = (locSlug?.let { regionBySlug[it] }) ?: regionByName[loc.name] ?: PRICING_OTHER_REGION
        byRegion.getOrPut(region) { mutableListOf() }.add(loc)
    }
    return byRegion.entries
        .map { (region, locs) -> PricingRegionGroup(region, locs) }
        .sortedWith { a, b -> regionOrder.compare(a.label, b.label) }
}

/** Remembered region if it still exists, else the first in order; null when empty. */
fun pricingRegionToRestore(regions: List<PricingRegionGroup>, lastRegion: String?): String? =
    if (lastRegion != null && regions.any { it.key == lastRegion }) lastRegion else regions.firstOrNull()?.key

/** Group locations by region, sections ordered by [regionOrder]. */
fun pricingLocationSections(locations: List<RouteLocation>): List<Pair<String, List<RouteLocation>>> {
    val map = LinkedHashMap<String, MutableList<RouteLocation>>()
    // Locations without a region share the section of any region literally named
    // PRICING_OTHER_REGION.
    for (l in locations) map.getOrPut(l.region ?: PRICING_OTHER_REGION) { mutableListOf() }.add(l)
    return map.toList()
        .sortedWith { a, b -> regionOrder.compare(a.first, b.first) }
}

/**
 * Only exactly 1 is singular; 0 uses the plural.
 */
internal fun trattaCountLabel(count: Int): String = if (count == 1) "$count tratta" else "$count tratte"
