package it.selvitro.ncc.data

/**
 * Pure folding logic for the dispatch surface: turns flat job and offer
 * cards into packages and candidacy rows.
 */
object DispatchGrouping {

    /** The open-race board as packages: server-resolved packages first, plus a
     *  client fold by `groupId` for any open leg the server did not place.
     *  Sorted by lead pickup time (unknown last), then by package id. */
    fun board(open: List<DispatchCard>, packages: List<DispatchPackageCard>?): List<DispatchPackage> =
        (packages ?: emptyList()).map(DispatchPackage::fromCard).toMutableList().apply {
            // Ids are taken from the server packages only, so a client-folded package with the
            // same id is dropped and the server's version wins.
            val seen = this.map { it.id }.toSet()
            addAll(packages(open).filter { it.id !in seen })
        }.sortedWith(
            compareBy<DispatchPackage> { it.lead.pickupAtValue ?: Long.MAX_VALUE }
                .thenBy { it.id },
        )

    /** Fold a flat card list into packages by `groupId`; an ungrouped card
     *  becomes a single-leg package keyed `job:<id>`. Order of first
     *  appearance kept. */
    fun packages(cards: List<DispatchCard>): List<DispatchPackage> =
        cards.groupBy { card -> card.groupId?.let { "group:$it" } ?: "job:${card.id}" }
            .values.map { legs -> DispatchPackage.fromMembers(legs) }

    /** Dominant status of an offer set: the first match in priority order wins,
     *  else the first status given, else "active". */
    fun dominantStatus(statuses: List<String>): String =
        listOf("paid", "sent", "active", "superseded", "withdrawn")
            .firstOrNull { it in statuses }
            ?: statuses.firstOrNull()
            ?: "active"

    /** The offers feed as one row per offer group rather than one per leg.
     *  Keys on the group carried by the job; an offer whose job is
     *  unavailable still renders alone. */
    fun candidacies(offers: List<OfferCard>): List<CandidacyRow> = offers
        .groupBy { offer -> offer.job?.groupId?.let { "group:$it" } ?: "offer:${offer.id}" }
        .mapNotNull { (key, members) ->
            val lead = members.firstOrNull() ?: return@mapNotNull null
            // Offers without a job add no legs. If every member lacks one, there is no package,
            // and the row falls back to the unavailable label with one leg.
            val legs = members.mapNotNull { it.job }
            // fromMembers is only reached with at least one leg.
            val pkg = legs.takeIf { it.isNotEmpty() }?.let(DispatchPackage::fromMembers)
            // The net sums all members, jobless ones included. Status follows priority, e.g.
            // ["withdrawn","sent"] gives "sent".
            CandidacyRow(
                id = key,
                offers = members,
                title = pkg?.compactLabel ?: "Corsa non più disponibile",
                legCount = pkg?.legCount ?: 1,
                offerNet = members.sumOf { it.offerNet },
                status = dominantStatus(members.map { it.status }),
                leadJob = pkg?.lead ?: lead.job,
                stopSummaries = pkg?.stopSummaries ?: emptyList(),
            )
        }
}
