// Stand-in backend (see NccBackend.kt): dispatch races (jobs, packages, offers, insights) and the
// market board (listings, proposals, suggestions).
package stubs.backend

import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.*
import java.time.OffsetDateTime

/** Jobs still open to this operator: not declined, not already offered on. */
fun BackendState.openJobs(tours: Boolean): List<DispatchCard> = dispatch.filter { j ->
    j.status == "open" && j.id !in declined && offers.none { it.jobId == j.id && it.status == "active" } && (tours || !j.isTour)
}

/** Whether one of the operator's open listings was published from [key] ("bk:…" or "ext:…"). */
fun BackendState.listed(key: String) = myListings.any { it.status == "open" && listingSource[it.id] == key }
fun BackendState.listed(v: ServiceCard) = listed("${if (v.isExternal) "ext" else "bk"}:${v.id}")

private fun legOrder(legs: List<DispatchCard>) = legs.sortedWith(compareBy({ it.groupSeq ?: Int.MAX_VALUE }, { it.pickupAt }))

fun NccBackend.marketRoutes() {
    val s = state
    val a = "api/driver-app"
    fun result(ok: Boolean, error: String?, message: String) = reply(OfferResultResponse.serializer(), OfferResultResponse(ok, error, message))

    /** One offer on [legs] together (all or nothing), [b].net split over the legs by their net. */
    fun offer(legs: List<DispatchCard>, b: OfferRequestBody): Reply {
        val open = s.openJobs(true).map { it.id }
        if (legs.any { it.id !in open }) return result(false, "closed", "La gara è chiusa o hai già offerto.")
        val lead = legs.first()
        val window = legs.mapNotNull { it.windowEndsAtValue }.minOrNull()
        if (window != null && window < System.currentTimeMillis()) return result(false, "expired", "Il tempo per offrire è scaduto.")
        val baseNet = (if (legs.size > 1) lead.groupDriverNet else null) ?: legs.sumOf { it.driverNet }
        val quote = legs.any { it.isQuoteRequired } || lead.groupQuoteRequired == true
        val net = b.net ?: baseNet.takeIf { !quote && it > 0 } ?: return result(false, "net_required", "Indica il tuo netto.")
        val min = lead.counterMinNet ?: DispatchPackage.LEG_NET_MIN
        val max = lead.counterMaxNet ?: (DispatchPackage.LEG_NET_MAX * legs.size)
        if (net < min || net > max) return result(false, "net_out_of_range", "Il netto deve essere tra € ${round2(min)} e € ${round2(max)}.")
        if (b.vehicleId != null && s.vehicles.none { it.id == b.vehicleId }) return result(false, "vehicle", "Veicolo sconosciuto.")
        legs.forEach { leg ->
            val share = if (baseNet > 0) net * leg.driverNet / baseNet else net / legs.size
            s.offers += OfferCard(s.newId("off"), leg.id, round2(share), round2(leg.priceTotal - leg.driverNet + share),
                b.vehicleType ?: leg.vehicleType, b.vehicleId, "active", leg)
        }
        return result(true, null, "Offerta inviata.")
    }
    fun job(id: String) = s.dispatch.firstOrNull { it.id == id } ?: fail(404, "Corsa non trovata.")
    fun group(id: String) = s.dispatch.filter { it.groupId == id }.ifEmpty { fail(404, "Pacchetto non trovato.") }

    on("GET", "$a/dispatch") {
        val open = s.openJobs(q["supports"] == "tour")
        val packages = open.filter { it.groupId != null }.groupBy { it.groupId!! }.map { (gid, members) ->
            val legs = legOrder(members)
            val lead = legs.first()
            DispatchPackageCard(
                groupId = gid, label = lead.groupLabel ?: "${lead.fromName} → ${lead.toName}", legsCount = lead.groupLegCount ?: legs.size,
                roundTrip = legs.size == 2 && legs[0].fromName == legs[1].toName && legs[0].toName == legs[1].fromName, legs = legs,
                priceTotal = lead.groupPriceTotal ?: legs.sumOf { it.priceTotal }, driverNet = lead.groupDriverNet ?: legs.sumOf { it.driverNet },
                quoteRequired = lead.groupQuoteRequired ?: legs.any { it.isQuoteRequired }, pickupAt = lead.pickupAt,
                createdAt = lead.createdAt, windowEndsAt = legs.mapNotNull { it.windowEndsAt }.minOrNull(),
                counterMinNet = lead.counterMinNet, counterMaxNet = lead.counterMaxNet,
            )
        }
        val mine = s.offers.map { o -> o.copy(job = s.dispatch.firstOrNull { it.id == o.jobId }) }
        reply(DispatchResponse.serializer(), DispatchResponse(open, mine, packages))
    }
    on("POST", "$a/dispatch/*/offer") {
        val j = job(p[0])
        if ((j.groupLegCount ?: 1) > 1) result(false, "package", "Questa corsa fa parte di un pacchetto: quotalo intero.")
        else offer(listOf(j), read(OfferRequestBody.serializer()))
    }
    on("POST", "$a/dispatch/*/decline") { s.declined += job(p[0]).id; done() }
    on("POST", "$a/dispatch/group/*/offer") {
        val legs = legOrder(group(p[0]))
        if (legs.size < (legs.first().groupLegCount ?: 0)) result(false, "package", "Il pacchetto non è completo.")
        else offer(legs, read(OfferRequestBody.serializer()))
    }
    on("POST", "$a/dispatch/group/*/decline") { s.declined += group(p[0]).map { it.id }; done() }
    on("GET", "$a/dispatch/insights") {
        val byRoute = s.closedGare.groupBy { "${it.fromName} → ${it.toName}" }
        fun row(route: String, g: List<ClosedGaraCard>) = RouteStatRow(
            route, g[0].fromName, g[0].toName, g.size,
            g.mapNotNull { it.awardedTotal }.takeIf { it.isNotEmpty() }?.average()?.let(::round2), round2(g.map { it.offersCount }.average()),
        )
        val all = byRoute.map { (r, g) -> row(r, g) }
        reply(DispatchInsightsResponse.serializer(), DispatchInsightsResponse(
            recentClosed = s.closedGare.sortedByDescending { it.closedAtValue }.take(5),
            mostAwarded = byRoute.mapNotNull { (r, g) -> g.filter { it.outcome == "awarded" }.takeIf { it.isNotEmpty() }?.let { row(r, it) } }
                .sortedByDescending { it.count }.take(5),
            mostRequested = all.sortedByDescending { it.count }.take(5),
            fewestOffers = all.filter { (it.avgOffers ?: 0.0) < s.closedGare.map { g -> g.offersCount }.average() }.sortedBy { it.avgOffers }.take(5),
        ))
    }

    fun key(kind: String?, id: String) = "${kind ?: "bk"}:$id"
    fun boardListing(id: String) = s.board.firstOrNull { it.id == id } ?: fail(404, "Annuncio non trovato.")
    fun MarketListingCard.mustBeOpen() = also { if (status != "open") fail(422, "Annuncio non più disponibile.") }
    on("GET", "$a/market") {
        val publishable = s.upcoming().filter { it.slotTime != null }.map { v ->
            val kind = if (v.isExternal) "ext" else "bk"
            MarketRideCard(kind, v.id, v.refCode, v.fromLabel.orEmpty(), v.toLabel.orEmpty(), isoAt(v.date, v.slotTime), v.pax,
                v.childSeat == true, v.vehicleType, v.luggage, null, s.listed(v))
        }
        reply(MarketBoard.serializer(), MarketBoard(s.board.filter { it.status == "open" }, s.myListings, s.proposalsReceived.filter { it.status == "pending" },
            s.proposalsSent, publishable, s.suggestions))
    }
    on("POST", "$a/market/publish") {
        val b = read(MarketPublishBody.serializer())
        val v = s.service(b.sourceId)
        val k = key(b.sourceKind, v.id)
        if (s.listed(k)) fail(422, "Corsa già in bacheca.")
        val net = b.compensoNet ?: v.priceTotal
        if (net <= 0) fail(422, "Indica un compenso valido.")
        val pickup = isoAt(v.date, v.slotTime)
        val l = MarketListingCard(
            s.newId("lst"), if (v.isExternal) "external" else "internal", v.fromLabel.orEmpty(), v.toLabel.orEmpty(), pickup,
            v.pax, v.childSeat == true, v.luggage, v.vehicleType, b.notes, net, "open", s.profile.businessName,
            OffsetDateTime.parse(pickup).minusHours(2).iso(), nowIso(),
        )
        s.myListings += l
        s.listingSource[l.id] = k
        okId(l.id)
    }
    /** The ride of [l] is the operator's service from now on: a supplier ride from its poster, collected on board when external. */
    fun takeOver(l: MarketListingCard) {
        val at = OffsetDateTime.parse(l.pickupAt).atZoneSameInstant(ROME)
        s.services += ServiceCard(s.newId("s"), date = at.toLocalDate().toString(), slotTime = at.toLocalTime().toString(),
            fromLabel = l.routeFrom, toLabel = l.routeTo, routeLabel = "${l.routeFrom} → ${l.routeTo}", pax = l.pax ?: 1,
            luggage = l.luggage, childSeat = l.childSeat, notes = l.notes, vehicleType = l.vehicleType ?: "sedan", priceTotal = l.compensoNet,
            balanceAmount = l.compensoNet.takeIf { l.sourceType == "external" }, balanceStatus = "pending".takeIf { l.sourceType == "external" },
            status = "confirmed", isExternal = false, source = "supplier", supplierName = l.posterName, createdAt = nowIso())
    }
    on("POST", "$a/market/listings/*/claim") {
        val old = boardListing(p[0]).mustBeOpen()
        val l = s.board.put(old, old.copy(status = "claimed"))
        s.proposalsSent += MarketProposalCard(s.newId("prp"), l.id, "claim", "pending", null, s.profile.businessName, nowIso(), l)
        takeOver(l)
        done()
    }
    on("POST", "$a/market/listings/*/cancel") {
        val l = s.myListings.firstOrNull { it.id == p[0] } ?: fail(404, "Annuncio non trovato.")
        s.myListings.put(l.mustBeOpen(), l.copy(status = "cancelled"))
        s.proposalsReceived.replaceAll { if (it.listingId == l.id && it.status == "pending") it.copy(status = "cancelled") else it }
        done()
    }
    on("POST", "$a/market/listings/*/propose") {
        val l = boardListing(p[0]).mustBeOpen()
        val b = read(MarketProposeBody.serializer())
        if (s.proposalsSent.any { it.listingId == l.id && it.status == "pending" }) fail(422, "Hai già una proposta in corso su questo annuncio.")
        val counter = if (b.type == "swap") {
            val v = s.service(b.counterSourceId ?: fail(422, "Scegli la corsa da scambiare."))
            MarketListingCard(s.newId("lst"), if (v.isExternal) "external" else "internal", v.fromLabel.orEmpty(), v.toLabel.orEmpty(),
                isoAt(v.date, v.slotTime), v.pax, v.childSeat == true, v.luggage, v.vehicleType, null,
                b.counterCompensoNet ?: v.priceTotal, "open", s.profile.businessName, l.expiresAt, nowIso())
        } else null
        s.proposalsSent += MarketProposalCard(s.newId("prp"), l.id, b.type, "pending", b.message, s.profile.businessName, nowIso(), l, counter)
        done()
    }
    on("POST", "$a/market/proposals/*/respond") {
        val pr = s.proposalsReceived.firstOrNull { it.id == p[0] } ?: fail(404, "Proposta non trovata.")
        if (pr.status != "pending") fail(422, "Proposta già gestita.")
        when (read(MarketRespondBody.serializer()).action) {
            "accept" -> {
                s.proposalsReceived.replaceAll {
                    when {
                        it.id == pr.id -> it.copy(status = "accepted")
                        it.listingId == pr.listingId && it.status == "pending" -> it.copy(status = "rejected")
                        else -> it
                    }
                }
                s.myListings.replaceAll { if (it.id == pr.listingId) it.copy(status = "accepted") else it }
                // The ceded ride is the colleague's from now on; a swap's counter ride is the operator's.
                s.listingSource[pr.listingId]?.substringAfter(':')?.let { id -> s.ext.remove(id); s.services.removeAll { it.id == id } }
                pr.counterListing?.let(::takeOver)
            }
            "reject" -> s.proposalsReceived.put(pr, pr.copy(status = "rejected"))
            else -> fail(422, "Azione sconosciuta.")
        }
        done()
    }
    fun suggestion(id: String) = s.suggestions.firstOrNull { it.id == id } ?: fail(404, "Spunto non trovato.")
    on("POST", "$a/market/suggestions/*/propose") {
        val sg = suggestion(p[0])
        if (!sg.canAct) fail(422, "Spunto già gestito.")
        s.suggestions.put(sg, sg.copy(status = "proposed", canAct = false))
        done()
    }
    on("POST", "$a/market/suggestions/*/dismiss") { s.suggestions.remove(suggestion(p[0])); done() }
}
