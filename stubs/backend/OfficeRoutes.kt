// Stand-in backend (see NccBackend.kt): suppliers, clients, external services, bookings,
// accounting and settlements, pricing (routes, proposals, batch) and tours.
package stubs.backend

import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.bkJson
import it.selvitro.ncc.data.*
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.serialization.json.jsonObject

private fun monthLabel(m: String) = YearMonth.parse(m).format(DateTimeFormatter.ofPattern("MMMM yyyy", IT))
private fun ServiceCard.paid() = priceTotal - unpaid()
private fun ServiceCard.counterpartKey() = when {
    source == "bk" -> "bk"
    supplierName != null -> "ext|$supplierName"
    else -> "direct"
}

fun NccBackend.officeRoutes() {
    val s = state
    val a = "api/driver-app"

    on("GET", "$a/suppliers") {
        if (q["all"] == "1") reply(SuppliersFullResponse.serializer(), SuppliersFullResponse(s.suppliers))
        else reply(SuppliersResponse.serializer(), SuppliersResponse(s.suppliers.filter { !it.archived }.map { SupplierCard(it.id, it.name) }))
    }
    fun SupplierUpsertBody.row(id: String, old: SupplierFull?) = SupplierFull(
        id = id, name = name.required("Nome"), contact = contact, phone = phone, email = email, iban = iban,
        paymentTermsDays = paymentTermsDays, notes = notes, photoUrl = photoUrl, archived = archived ?: old?.archived ?: false,
    )
    on("POST", "$a/suppliers") { read(SupplierUpsertBody.serializer()).row(s.newId("sup"), null).also { s.suppliers += it }.let { okId(it.id) } }
    on("PATCH", "$a/suppliers/*") {
        val old = s.suppliers.firstOrNull { it.id == p[0] } ?: fail(404, "Fornitore non trovato.")
        s.suppliers.put(old, read(SupplierUpsertBody.serializer()).row(old.id, old))
        done()
    }
    on("GET", "$a/clients") { reply(ClientsResponse.serializer(), ClientsResponse(s.clients)) }
    fun ClientUpsertBody.row(id: String) = ClientRow(
        id = id, name = name.required("Nome"), phone = phone, email = email, notes = notes, photoUrl = photoUrl, archived = archived,
    )
    on("POST", "$a/clients") { read(ClientUpsertBody.serializer()).row(s.newId("cli")).also { s.clients += it }.let { okId(it.id) } }
    on("PATCH", "$a/clients/*") {
        val old = s.clients.firstOrNull { it.id == p[0] } ?: fail(404, "Cliente non trovato.")
        s.clients.put(old, read(ClientUpsertBody.serializer()).row(old.id))
        done()
    }

    fun ExtServiceBody.checked() = also {
        from.required("Partenza"); to.required("Destinazione")
        runCatching { LocalDate.parse(date); LocalTime.parse(time) }.getOrElse { fail(422, "Data o ora non valide.") }
        if (pax < 1 || price < 0) fail(422, "Passeggeri o prezzo non validi.")
        if (vehicleId != null && s.vehicles.none { it.id == vehicleId }) fail(422, "Veicolo sconosciuto.")
    }
    fun create(b: ExtServiceBody) = s.newId("ext").also { id -> s.services += s.extCard(id, b.checked(), null); s.ext[id] = b }
    fun extBody(id: String) = s.ext[id] ?: fail(404, "Servizio non trovato.")
    fun listed(id: String) = s.listed("ext:$id")
    on("POST", "$a/ext-services") {
        val batch = runCatching { "transfers" in bkJson.parseToJsonElement(body).jsonObject }.getOrDefault(false)
        if (!batch) okId(create(read(ExtServiceBody.serializer())))
        else read(ExtServiceBatchBody.serializer()).run {
            transfers.ifEmpty { fail(422, "Aggiungi almeno una tratta.") }.map { t ->
                create(ExtServiceBody(t.date, t.time, t.from, t.to, pax, vehicleId, driverId, t.price, t.balanceAmount, source,
                    supplierId, notes, guestName, guestPhone, guestEmail, t.pickupAddress, t.dropoffAddress, t.flightNumber, luggage, childSeat))
            }.let { okId(it.first()) }
        }
    }
    on("GET", "$a/ext-services/*") {
        val b = extBody(p[0])
        reply(ExtServiceDetailResponse.serializer(), ExtServiceDetailResponse(ExtServiceDetail(
            p[0], b.date, b.time, b.pax, b.price, b.balanceAmount, b.source, b.supplierId, b.vehicleId, b.driverId, b.notes,
            b.guestName, b.guestPhone, b.guestEmail, b.pickupAddress, b.dropoffAddress, b.flightNumber, b.luggage, b.childSeat, listed(p[0]),
        )))
    }
    on("PATCH", "$a/ext-services/*") {
        extBody(p[0])
        val b = read(ExtServiceBody.serializer()).checked()
        val old = s.service(p[0])
        s.services.put(old, s.extCard(old.id, b, old))
        s.ext[old.id] = b
        okId(old.id)
    }
    on("DELETE", "$a/ext-services/*") {
        extBody(p[0])
        if (listed(p[0])) fail(422, "Il servizio è in bacheca: ritira prima l'annuncio.")
        s.ext.remove(p[0]); s.services.remove(s.service(p[0]))
        done()
    }

    on("GET", "$a/bookings") {
        val all = s.services.map(s::answered).sortedWith(compareByDescending<ServiceCard> { it.date.orEmpty() }.thenByDescending { it.slotTime.orEmpty() })
        val ref = q["ref"]
        if (ref != null) return@on reply(BookingsResponse.serializer(), BookingsResponse(all.filter { it.refCode.equals(ref, true) }))
        val from = q["cursor"]?.toIntOrNull() ?: 0
        val limit = (q["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val page = all.drop(from).take(limit)
        reply(BookingsResponse.serializer(), BookingsResponse(page, (from + limit).takeIf { it < all.size }?.toString()))
    }

    /** The services of the accounting [filter]: all, bk, external, a counterpart key or a supplier id. */
    fun scoped(filter: String) = s.services.filter { v ->
        v.status != "cancelled" && v.date != null && when (filter) {
            "all" -> true
            "bk" -> v.source == "bk"
            "ext", "external" -> v.isExternal
            else -> v.counterpartKey() == filter || s.suppliers.any { it.id == filter && it.name == v.supplierName }
        }
    }
    on("GET", "$a/accounting") {
        val year = q["year"] ?: today().year.toString()
        val scoped = scoped(q["filter"] ?: "all")
        val inYear = scoped.filter { it.date!!.startsWith(year) }
        fun summary(m: String, vs: List<ServiceCard>) =
            AccountingMonthSummary(m, monthLabel(m), vs.size, vs.sumOf { it.priceTotal }, vs.sumOf { it.paid() }, 0.0, vs.sumOf { it.unpaid() })
        val detail = q["month"]?.let { m ->
            val vs = scoped.filter { it.date!!.startsWith(m) }.sortedWith(compareBy({ it.date }, { it.slotTime }))
            summary(m, vs).run {
                AccountingMonthDetail(month, label, count, prezzo, incassato, 0.0, daIncassare, vs.map { v ->
                    AccountingService(v.id, v.date!!, v.slotTime, "${v.fromLabel} → ${v.toLabel}", v.guestName ?: v.agencyLabel,
                        v.assignedDriverName, v.priceTotal, v.paid(), v.unpaid(), v.isExternal)
                })
            }
        }
        val dues = scoped.filter { it.unpaid() > 0 }.sortedBy { it.date }.map {
            AccountingDue(it.id, it.date!!, it.agencyLabel, it.guestName, it.unpaid(), "in", it.date, it.date < today().toString())
        }
        val bySupplier = inYear.groupBy { it.counterpartKey() }.map { (k, vs) ->
            val moves = s.settlements.filter { it.counterpartKey == k }
            val avere = vs.sumOf { it.unpaid() }
            AccountingYearSupplier(k, vs.first().agencyLabel, vs.size, vs.sumOf { it.priceTotal }, vs.sumOf { it.paid() }, 0.0, avere,
                avere - moves.filter { it.direction != "out" }.sumOf { it.amount }, moves.filter { it.direction == "out" }.sumOf { it.amount })
        }
        reply(AccountingResponse.serializer(), AccountingResponse(
            suppliers = s.suppliers.filter { !it.archived }.map { SupplierCard(it.id, it.name) },
            months = inYear.groupBy { it.date!!.take(7) }.toSortedMap(reverseOrder()).map { (m, vs) -> summary(m, vs) },
            monthDetail = detail, dues = dues,
            years = s.services.mapNotNull { it.date?.take(4) }.distinct().sortedDescending(),
            yearSummary = AccountingYearSummary(year, inYear.size, inYear.sumOf { it.priceTotal }, inYear.sumOf { it.paid() }, 0.0, inYear.sumOf { it.unpaid() }),
            yearBySupplier = bySupplier,
        ))
    }
    on("POST", "$a/accounting/settle") {
        val v = s.service(read(AccountingSettleBody.serializer()).serviceId)
        if (v.unpaid() <= 0) fail(422, "Nessun saldo da chiudere.")
        s.services.put(v, v.copy(balanceStatus = "paid", balancePaidAt = nowIso()))
        done()
    }
    on("POST", "$a/accounting/send-consuntivo") {
        val b = read(SendConsuntivoBody.serializer())
        val to = (b.email ?: s.profile.email)?.takeIf { '@' in it } ?: fail(422, "Indica un indirizzo email valido.")
        s.mailed += b.copy(email = to)
        reply(SendConsuntivoResponse.serializer(), SendConsuntivoResponse(true, to))
    }
    on("GET", "$a/accounting/consuntivo-wa-link") {
        val m = q["month"] ?: fail(422, "Mese mancante.")
        val vs = scoped(q["filter"] ?: "all").filter { it.date!!.startsWith(m) }
        val text = "Consuntivo ${monthLabel(m)}: ${vs.size} servizi, totale € ${round2(vs.sumOf { it.priceTotal })}, da incassare € ${round2(vs.sumOf { it.unpaid() })}"
        reply(ConsuntivoWaResponse.serializer(), ConsuntivoWaResponse(true, "https://wa.me/?text=" + URLEncoder.encode(text, "UTF-8")))
    }
    on("GET", "$a/supplier-settlements") {
        val rows = s.settlements.filter { q["counterpart"] == null || it.counterpartKey == q["counterpart"] }.sortedByDescending { it.settledOn }
        reply(SupplierSettlementsResponse.serializer(), SupplierSettlementsResponse(rows))
    }
    on("POST", "$a/supplier-settlements") {
        val b = read(SupplierSettlementBody.serializer())
        if (b.amount <= 0) fail(422, "Importo non valido.")
        val row = SettlementRow(s.newId("set"), b.counterpartKey.required("Controparte"), b.counterpartName, b.direction.required("Verso"),
            b.amount, b.note, b.settledOn ?: today().toString())
        s.settlements += row
        okId(row.id)
    }
    on("DELETE", "$a/supplier-settlements") {
        if (!s.settlements.removeIf { it.id == q["id"] }) fail(404, "Movimento non trovato.")
        done()
    }

    on("GET", "$a/routes") {
        reply(RoutesResponse.serializer(), RoutesResponse(
            s.locations.map { RouteLocation(it.slug, it.name, it.region) },
            s.pricing.filter { it.active }.map { RouteEntry(it.fromSlug, it.toSlug, it.sedanNet, it.minivanNet) },
        ))
    }
    fun upsert(from: String, to: String, sedan: Double?, minivan: Double?, status: String) {
        if (from == to) fail(422, "Partenza e arrivo coincidono.")
        if (sedan == null && minivan == null) fail(422, "Indica almeno un netto.")
        if ((sedan ?: 1.0) <= 0 || (minivan ?: 1.0) <= 0) fail(422, "Netto non valido.")
        val f = s.location(from); val t = s.location(to)
        val old = s.pricing.firstOrNull { it.fromSlug == from && it.toSlug == to }
        val row = RouteRow(from, f.name, to, t.name, sedan ?: old?.sedanNet, minivan ?: old?.minivanNet, old?.active ?: true, status)
        if (old == null) s.pricing += row else s.pricing.put(old, row)
    }
    on("GET", "$a/pricing") { reply(PricingData.serializer(), PricingData(s.pricing)) }
    on("POST", "$a/pricing") {
        val b = read(PricingUpsertBody.serializer())
        val status = if (b.propose == true) "pending" else "approved"
        upsert(b.fromSlug, b.toSlug, b.netSedan, b.netMinivan, status)
        if (b.alsoReturn == true) upsert(b.toSlug, b.fromSlug, b.returnNetSedan ?: b.netSedan, b.returnNetMinivan ?: b.netMinivan, status)
        val warn = if (b.netSedan != null && b.netMinivan != null && b.netMinivan < b.netSedan) listOf("Il netto minivan è più basso di quello berlina.") else null
        reply(PricingSaveResponse.serializer(), PricingSaveResponse(true, status, warn))
    }
    on("GET", "$a/pricing/proposals") { reply(AgentProposalsResponse.serializer(), AgentProposalsResponse(s.agentProposals)) }
    on("POST", "$a/pricing/proposals") {
        val b = read(AgentProposalDecisionBody.serializer())
        val pr = s.agentProposals.firstOrNull { it.id == b.id } ?: fail(404, "Proposta non trovata.")
        when (b.action) {
            "confirm" -> (pr.priceNet ?: pr.priceTotal).let { net ->
                if (pr.vehicleType == "minivan") upsert(pr.fromSlug, pr.toSlug, null, net, "approved")
                else upsert(pr.fromSlug, pr.toSlug, net, null, "approved")
            }
            "reject" -> Unit
            else -> fail(422, "Azione sconosciuta.")
        }
        s.agentProposals.remove(pr)
        done()
    }
    on("POST", "$a/pricing/toggle") {
        val b = read(PricingToggleBody.serializer())
        val row = s.pricing.firstOrNull { it.fromSlug == b.fromSlug && it.toSlug == b.toSlug } ?: fail(404, "Tratta non trovata.")
        s.pricing.put(row, row.copy(active = b.active))
        done()
    }
    on("GET", "$a/pricing/batch") {
        reply(BatchPricingData.serializer(), BatchPricingData(s.locations, s.pricing.map { BatchExistingPair(it.fromSlug, it.toSlug) }))
    }
    on("POST", "$a/pricing/batch") {
        val b = read(BatchProposeBody.serializer())
        if (b.netSedan == null && b.netMinivan == null) {
            return@on reply(BatchProposeResult.serializer(), BatchProposeResult(false, "Indica almeno un netto."))
        }
        val pairs = b.fromSlugs.flatMap { f -> b.toSlugs.filter { it != f }.flatMap { t -> listOf(f to t) + if (b.alsoReturn) listOf(t to f) else emptyList() } }.distinct()
        var created = 0; var existing = 0; var rome = 0
        // A Rome-area end (province RM) is priced as Roma Centro: its pairs become Roma Centro rows.
        fun centre(slug: String) = if (s.location(slug).province == "RM") "roma-centro" else slug
        pairs.forEach { (f0, t0) ->
            val (f, t) = centre(f0) to centre(t0)
            if (s.pricing.any { it.fromSlug == f0 && it.toSlug == t0 }) existing++
            else {
                if (f != f0 || t != t0) rome++
                if (f != t && s.pricing.none { it.fromSlug == f && it.toSlug == t }) { upsert(f, t, b.netSedan, b.netMinivan, "pending"); created++ }
            }
        }
        reply(BatchProposeResult.serializer(), BatchProposeResult(true, null, created, existing, rome,
            listOfNotNull("sedan".takeIf { b.netSedan == null }, "minivan".takeIf { b.netMinivan == null })))
    }

    on("GET", "$a/tours") { reply(ToursResponse.serializer(), ToursResponse(s.tours, s.operatorRegion)) }
    on("POST", "$a/tours/price") {
        val b = read(TourPriceBody.serializer())
        val tour = s.tours.firstOrNull { it.experienceId == b.experienceId } ?: fail(404, "Tour non trovato.")
        val dep = tour.departures.firstOrNull { it.slug == b.departureSlug } ?: fail(404, "Partenza non trovata.")
        if (b.netSedan == null && b.netMinivan == null || (b.netSedan ?: 1.0) <= 0 || (b.netMinivan ?: 1.0) <= 0) fail(422, "Indica un netto valido.")
        // The guest pays the net × 1.2 (the app's rule), rounded to the euro.
        fun total(net: Double?) = net?.let { (it * 1.2).roundToInt().toDouble() }
        val updated = dep.copy(sedanNet = b.netSedan, minivanNet = b.netMinivan, sedanTotal = total(b.netSedan), minivanTotal = total(b.netMinivan), active = true)
        s.tours.put(tour, tour.copy(departures = tour.departures.map { if (it === dep) updated else it }))
        reply(TourPriceSaveResponse.serializer(), TourPriceSaveResponse(true, "active"))
    }
}
