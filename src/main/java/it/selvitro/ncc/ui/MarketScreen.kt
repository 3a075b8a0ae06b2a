package it.selvitro.ncc.ui

import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.MarketProposalCard
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Market screen helpers: formatting of prices, dates and labels, and the list
// of facts shown for a listing.

private val MARKET_ROME: ZoneId = ZoneId.of("Europe/Rome")

/**
 * The zone is required: formatting an Instant with no zone throws, and pickup times show in Rome
 * time.
 */
private val MARKET_PICKUP_FMT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.ITALIAN).withZone(MARKET_ROME)

/**
 * Whole values drop decimals (45.0 gives "€45", 45.5 gives "€45.50"), and Locale.US keeps a dot
 * separator.
 */
fun marketEur(value: Double): String =
    if (value % 1.0 == 0.0) "€${value.toInt()}" else "€${"%.2f".format(Locale.US, value)}"

fun marketTabTitle(tab: MarketTab, board: MarketBoard): String = when (tab) {
    MarketTab.Board ->
        if (board.board.isEmpty()) "Bacheca" else "Bacheca (${board.board.size})"
    MarketTab.Mine -> {
        // Counts only open listings, so the tab badge ignores ones that are closed or settled.
        val open = board.mine.count { it.status == "open" }
        if (open == 0) "Le mie cessioni" else "Le mie cessioni ($open)"
    }
}

fun marketResiduo(expiresAtMillis: Long?, nowMillis: Long): String {
    if (expiresAtMillis == null) return ""
    // Integer division truncates, so under a minute left gives 0 and reads as closed; 125 minutes
    // gives "2h 5m".
    val mins = ((expiresAtMillis - nowMillis) / 60_000L).toInt()
    return when {
        mins <= 0 -> "Finestra chiusa: la corsa resta tua"
        mins < 60 -> "Ancora $mins min per trovare chi copre"
        else -> {
            val h = mins / 60
            val m = mins % 60
            if (m == 0) "Ancora ${h}h per trovare chi copre"
            else "Ancora ${h}h ${m}m per trovare chi copre"
        }
    }
}

fun marketPickup(millis: Long?, fallback: String): String =
    if (millis == null) fallback
    else MARKET_PICKUP_FMT.format(Instant.ofEpochMilli(millis))

fun receivedProposals(board: MarketBoard, listingId: String): List<MarketProposalCard> =
    board.proposalsReceived.filter { it.listingId == listingId }

fun acceptSuccessMessage(type: String): String =
    if (type == "swap") "Scambio completato." else "Corsa ceduta al collega."

fun receivedTypeChipText(type: String): String =
    if (type == "swap") "SCAMBIO" else "PRESA IN CARICO"

fun marketFacts(listing: MarketListingCard, amount: Boolean = false): List<MarketFact> = buildList {
    add(MarketFact(MarketFactKind.When, marketPickup(listing.pickupDate, listing.pickupAt)))
    listing.pax?.let { add(MarketFact(MarketFactKind.Pax, "$it pax")) }
    listing.vehicleType?.let { add(MarketFact(MarketFactKind.Vehicle, it)) }
    // An empty luggage string is skipped, like null.
    listing.luggage?.takeIf { it.isNotEmpty() }?.let {
        add(MarketFact(MarketFactKind.Luggage, "bagagli: $it"))
    }
    listing.posterName?.let { add(MarketFact(MarketFactKind.Poster, "di $it")) }
    if (amount) add(MarketFact(MarketFactKind.Amount, marketEur(listing.compensoNet)))
}
