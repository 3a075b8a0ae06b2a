// Stand-in backend (see NccBackend.kt): home, services and their actions, drivers, vehicles,
// profile, media, chat, notifications, reviews, fleet, planning, stats, settings and regions.
package stubs.backend

import it.selvitro.ncc.logic.LateMinutes
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.core.model.ChatThreadCard
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.ServicesResponse
import it.selvitro.core.model.bkJson
import it.selvitro.core.model.noShowBlockReason
import it.selvitro.ncc.data.*
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val IT: Locale = Locale.ITALIAN
fun round2(v: Double) = (v * 100).roundToInt() / 100.0
fun ServiceCard.unpaid() = if (balanceStatus == "paid") 0.0 else balanceAmount ?: 0.0
fun String?.required(what: String) = this?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "$what obbligatorio.")

/** Services still to drive, soonest first. */
fun BackendState.upcoming(): List<ServiceCard> = services
    .filter { (it.scheduledStart ?: 0) > System.currentTimeMillis() - 3_600_000 && it.status !in setOf("cancelled", "completed") }
    .sortedBy { it.scheduledStart }

/** [v] as the app gets it: not cedibile while an open listing of the operator was published from it. */
fun BackendState.answered(v: ServiceCard) = v.copy(cedibile = false.takeIf { listed(v) })

/** Live phase reported for each corsa status the app sends. */
private val PHASES = mapOf("on_the_way" to "departure", "on_location" to "on_location", "pax_onboard" to "onboard", "pax_dropoff" to "dropoff", "no_show" to "no_show")

fun NccBackend.driverAppRoutes() {
    val s = state
    val a = "api/driver-app"
    fun Call.service(f: (ServiceCard) -> ServiceCard): Reply {
        val sv = s.service(p[0])
        s.services.put(sv, f(sv))
        return done()
    }
    fun storeMedia(base64: String): String {
        val bytes = runCatching { Base64.getMimeDecoder().decode(base64.substringAfter("base64,")) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: fail(422, "Immagine non valida.")
        return "$baseUrl/media/${s.newId("img")}.jpg".also { s.media[it.substringAfterLast('/')] = bytes }
    }

    on("GET", "media/*") { Reply(200, "", "image/jpeg", s.media[p[0]] ?: fail(404, "Immagine non trovata.")) }
    on("GET", "$a/home") {
        val now = System.currentTimeMillis()
        val open = s.openJobs(true)
        val monday = today().with(DayOfWeek.MONDAY)
        val next = s.upcoming().map(s::answered)
        reply(HomeData.serializer(), HomeData(
            operatorName = s.profile.businessName.orEmpty(),
            todayCount = s.services.count { it.date == today().toString() && it.status != "cancelled" },
            openRequestsCount = open.size,
            urgentOpenCount = open.count { (it.pickupAtValue ?: Long.MAX_VALUE) - now < 86_400_000 },
            weekRevenue = s.services.filter { it.status != "cancelled" && it.date.orEmpty() in monday.toString()..monday.plusDays(6).toString() }.sumOf { it.priceTotal },
            nextService = next.firstOrNull(),
            upcoming = next.take(5),
            notificationsUnread = s.notifications.count { it.isUnread },
            marketBoardCount = s.board.count { it.status == "open" },
        ))
    }
    on("GET", "$a/services") {
        val list = when {
            q["date"] != null -> s.services.filter { it.date == q["date"] }
            q["month"] != null -> s.services.filter { it.date.orEmpty().startsWith(q.getValue("month")) }
            q["next"] == "1" -> s.upcoming().take(1)
            q["q"] != null -> q.getValue("q").lowercase().let { t ->
                s.services.filter { v ->
                    listOf(v.refCode, v.guestName, v.fromLabel, v.toLabel, v.pickupAddress, v.dropoffAddress, v.flightNumber, v.date)
                        .any { it?.lowercase()?.contains(t) == true }
                }
            }
            else -> s.services
        }
        reply(ServicesResponse.serializer(), ServicesResponse(list.map(s::answered).sortedWith(compareBy({ it.date }, { it.slotTime }))))
    }
    on("POST", "api/driver/push-token") {
        val b = read(PushTokenRequestBody.serializer())
        b.token.required("Token")
        s.pushTokens.removeAll { it.token == b.token }
        s.pushTokens += b
        done()
    }
    on("POST", "$a/services/*/assign") {
        val b = read(AssignRequestBody.serializer())
        if (b.vehicleId != null && s.vehicles.none { it.id == b.vehicleId }) fail(422, "Veicolo sconosciuto.")
        service {
            if (it.vehicleLocked && b.vehicleId != it.assignedVehicleId) fail(423, "Vettura vinta in gara: è quella promessa al cliente, non si sposta.")
            it.copy(assignedVehicleId = b.vehicleId, assignedDriverId = b.driverId, assignedDriverName = s.driverName(b.driverId),
                vehicleType = s.vehicles.firstOrNull { v -> v.id == b.vehicleId }?.vehicleType ?: it.vehicleType)
        }.also { s.ext[p[0]]?.let { e -> s.ext[p[0]] = e.copy(vehicleId = b.vehicleId, driverId = b.driverId) } }
    }
    on("POST", "$a/services/*/status") {
        val status = read(StatusRequestBody.serializer()).status.required("Stato")
        val phase = PHASES[status] ?: fail(422, "Stato sconosciuto: $status")
        service {
            if (status == "no_show") noShowBlockReason(it.date, today().toString())?.let { msg -> fail(422, msg) }
            val live = it.live ?: RideLive()
            it.copy(
                corsaStatus = status, status = if (phase == "dropoff") "completed" else it.status,
                live = live.copy(phase = phase, done = live.done + RideLiveDone(phase, nowIso()), updatedAt = nowIso()),
            )
        }
    }
    on("POST", "$a/services/*/late") {
        val minutes = read(LateBody.serializer()).minutes
        if (minutes !in 1..600) fail(422, "Indica un ritardo tra 1 e 600 minuti.")
        service {
            if (!LateMinutes.canDeclare(it)) fail(409, "La corsa è già in sede o chiusa: il ritardo non si può più segnalare.")
            it.copy(driverLateMinutes = minutes, driverLateAt = nowIso())
        }
    }
    on("POST", "$a/services/*/contatto-cliente") {
        val b = read(ContattoClienteBody.serializer())
        service { it.copy(contattato = b.contattato) }
    }
    on("POST", "$a/services/*/collect-balance") {
        val b = read(CollectBalanceRequestBody.serializer())
        service {
            if (it.unpaid() <= 0.0) fail(422, "Nessun saldo da incassare.")
            it.copy(balanceStatus = if (b.outcome == "collected") "paid" else b.outcome, balanceMethod = b.method, balancePaidAt = nowIso())
        }
    }
    on("POST", "$a/service-change/ack") {
        val b = read(AckServiceChangeBody.serializer())
        s.service(b.id)
        s.acks += b
        done()
    }

    on("GET", "$a/drivers") { reply(DriversResponse.serializer(), DriversResponse(s.drivers)) }
    fun DriverUpsertBody.card(id: String) = DriverCard(id, name.required("Nome"), phone.ifBlank { null }, role, status)
    on("POST", "$a/drivers") { read(DriverUpsertBody.serializer()).card(s.newId("drv")).also { s.drivers += it }.let { okId(it.id) } }
    on("PATCH", "$a/drivers/*") {
        val old = s.drivers.firstOrNull { it.id == p[0] } ?: fail(404, "Autista non trovato.")
        okId(s.drivers.put(old, read(DriverUpsertBody.serializer()).card(old.id)).id)
    }
    on("POST", "$a/drivers/*/pin") {
        val pin = read(DriverPinBody.serializer()).pin
        if (s.drivers.none { it.id == p[0] }) fail(404, "Autista non trovato.")
        if (!pin.matches(Regex("\\d{4,8}"))) fail(422, "Il PIN deve avere da 4 a 8 cifre.")
        s.driverPins[p[0]] = pin
        done()
    }
    on("GET", "$a/drivers/*/consuntivo") {
        val d = s.drivers.firstOrNull { it.id == p[0] } ?: fail(404, "Autista non trovato.")
        val month = q["month"] ?: YearMonth.from(today()).toString()
        val mine = s.services.filter { it.assignedDriverId == d.id && it.date.orEmpty().startsWith(month) && it.status != "cancelled" }
            .sortedWith(compareBy({ it.date }, { it.slotTime }))
        // The app's rule, client price = net × 1,2: a booking's net is its price / 1.2, the rest the commission;
        // an external ride's net is its whole price.
        fun net(v: ServiceCard) = if (v.isExternal) v.priceTotal else round2(v.priceTotal / 1.2)
        fun fee(vs: List<ServiceCard>) = round2(vs.sumOf { it.priceTotal - net(it) })
        fun row(v: ServiceCard) = DriverConsuntivoService(
            time = v.slotTime, pickup = v.pickupAddress ?: v.fromLabel, dropoff = v.dropoffAddress ?: v.toLabel,
            routeLabel = v.routeLabel, guestName = v.guestName, pax = v.pax, childSeat = v.childSeat == true,
            flightNumber = v.flightNumber, origin = if (v.isExternal) "external" else "selvitro", refCode = v.refCode,
            priceTotal = v.priceTotal, basePrice = v.priceTotal, priceNet = net(v), commissioni = fee(listOf(v)),
            deposit = v.depositAmount, balanceAmount = v.balanceAmount,
            balanceCollected = v.balanceStatus == "paid", balanceMethod = v.balanceMethod, agency = v.agencyLabel,
            supplierName = v.supplierName, notes = v.notes,
        )
        val days = mine.groupBy { it.date!! }.map { (date, vs) ->
            DriverConsuntivoDay(date, LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEEE d MMMM", IT)), vs.map(::row),
                DriverConsuntivoDayTotals(vs.sumOf { it.priceTotal }, vs.sumOf { it.unpaid() }, fee(vs)))
        }
        val data = DriverConsuntivo(
            d.id, d.name, d.phone, month, YearMonth.parse(month).format(DateTimeFormatter.ofPattern("MMMM yyyy", IT)),
            days.size, mine.size, DriverConsuntivoByOrigin(mine.count { !it.isExternal }, mine.count { it.isExternal }),
            DriverConsuntivoTotals(mine.sumOf { it.priceTotal }, mine.sumOf { it.unpaid() },
                mine.sumOf { (it.balanceAmount ?: 0.0) - it.unpaid() }, fee(mine),
                DriverPartialTotal(round2(mine.sumOf(::net)), mine.size, mine.size), DriverPartialTotal(mine.sumOf { it.priceTotal }, mine.size, mine.size)),
            days,
        )
        val text = java.net.URLEncoder.encode("Consuntivo ${data.monthLabel}: ${data.totalServices} servizi, € ${round2(data.totals.price)}", "UTF-8")
        reply(DriverConsuntivoResponse.serializer(), DriverConsuntivoResponse(
            data, "$baseUrl/$a/drivers/${d.id}/consuntivo.pdf?month=$month",
            "https://wa.me/${d.phone.orEmpty().filter(Char::isDigit)}?text=$text",
        ))
    }

    on("GET", "$a/vehicles") { reply(VehiclesResponse.serializer(), VehiclesResponse(s.vehicles)) }
    fun VehicleUpsertBody.card(old: VehicleCard?, id: String): VehicleCard {
        if (seats !in 1..60) fail(422, "Numero di posti non valido.")
        // Year and insurance fields patch: null keeps the stored value, 0 or "" clears it.
        fun <T> patch(v: T?, was: T?, clear: T) = if (v == null) was else v.takeIf { it != clear }
        return VehicleCard(id, name.required("Nome"), plate.ifBlank { null }, vehicleType, seats, status, patch(year, old?.year, 0), old?.photoUrl,
            patch(insurancePolicyNumber, old?.insurancePolicyNumber, ""), patch(insuranceExpiry, old?.insuranceExpiry, ""),
            patch(bolloExpiry, old?.bolloExpiry, ""), patch(revisioneExpiry, old?.revisioneExpiry, ""), old?.photos.orEmpty())
    }
    fun vehicle(id: String) = s.vehicles.firstOrNull { it.id == id } ?: fail(404, "Veicolo non trovato.")
    on("POST", "$a/vehicles") { read(VehicleUpsertBody.serializer()).card(null, s.newId("veh")).also { s.vehicles += it }.let { okId(it.id) } }
    on("PATCH", "$a/vehicles/*") { val old = vehicle(p[0]); okId(s.vehicles.put(old, read(VehicleUpsertBody.serializer()).card(old, old.id)).id) }
    on("POST", "$a/vehicles/*/photos") {
        val v = vehicle(p[0])
        val b = read(VehiclePhotoBody.serializer())
        val url = storeMedia(b.imageBase64)
        val photo = VehiclePhoto(url.substringAfterLast('/').substringBefore('.'), b.kind, url)
        s.vehicles.put(v, v.copy(photos = v.photos + photo, photoUrl = if (b.kind == "cover") url else v.photoUrl))
        reply(VehiclePhotoResponse.serializer(), VehiclePhotoResponse(true, photo))
    }
    on("DELETE", "$a/vehicles/*/photos/*") {
        val v = vehicle(p[0])
        val photo = v.photos.firstOrNull { it.id == p[1] } ?: fail(404, "Foto non trovata.")
        s.vehicles.put(v, v.copy(photos = v.photos - photo, photoUrl = v.photoUrl.takeIf { it != photo.url }))
        done()
    }

    on("GET", "$a/profile") { reply(PublicProfileData.serializer(), s.profile) }
    on("PATCH", "$a/profile") {
        val b = read(ProfileUpdateBody.serializer())
        s.profile = s.profile.copy(
            businessName = b.businessName.required("Ragione sociale"), vatNumber = b.vatNumber, companyCity = b.companyCity,
            nccAuthNumber = b.nccAuthNumber, nccAuthExpiry = b.nccAuthExpiry, licenseNumber = b.licenseNumber,
            licenseExpiry = b.licenseExpiry, insuranceExpiry = b.insuranceExpiry, phone = b.phone ?: s.profile.phone,
            bio = b.bio ?: s.profile.bio, avatarUrl = b.avatarUrl ?: s.profile.avatarUrl, email = b.email ?: s.profile.email,
        )
        done()
    }
    on("PATCH", "$a/profile/documents") {
        val b = read(DocumentsUpdateBody.serializer())
        val pr = s.profile
        s.profile = pr.copy(
            nccAuthNumber = b.nccAuthNumber ?: pr.nccAuthNumber, nccAuthExpiry = b.nccAuthExpiry ?: pr.nccAuthExpiry,
            licenseNumber = b.licenseNumber ?: pr.licenseNumber, licenseExpiry = b.licenseExpiry ?: pr.licenseExpiry,
            insuranceExpiry = b.insuranceExpiry ?: pr.insuranceExpiry,
        )
        done()
    }
    on("POST", "$a/media") {
        reply(MediaUploadResponse.serializer(), MediaUploadResponse(true, storeMedia(read(MediaUploadBody.serializer()).imageBase64)))
    }

    fun ChatThread.card() = ChatThreadCard(id, kind, title, messages.lastOrNull()?.body, messages.lastOrNull()?.createdAt, unread, closed)
    fun thread(id: String) = s.threads.firstOrNull { it.id == id } ?: fail(404, "Conversazione non trovata.")
    on("GET", "$a/chat") {
        val threads = s.threads.sortedByDescending { it.messages.lastOrNull()?.createdAt.orEmpty() }.map { it.card() }
        reply(ChatThreadsResponse.serializer(), ChatThreadsResponse(threads, s.contacts))
    }
    on("GET", "$a/chat/*") {
        val t = thread(p[0]).apply { unread = false }
        reply(ChatMessagesResponse.serializer(), ChatMessagesResponse(t.title, t.messages, t.closed))
    }
    on("POST", "$a/chat") {
        val b = read(ChatSendBody.serializer())
        val text = b.body.required("Messaggio")
        val t = b.threadId?.let(::thread) ?: run {
            val c = s.contacts.firstOrNull { it.kind == b.kind && it.operatorId == b.operatorId && it.driverId == b.driverId }
                ?: fail(422, "Contatto sconosciuto.")
            s.threads.firstOrNull { it.contactId == c.id }
                ?: ChatThread(s.newId("th"), c.kind, c.name, contactId = c.id).also { s.threads += it }
        }
        if (t.closed) fail(422, "La conversazione è chiusa.")
        t.messages += ChatMessageCard(s.newId("msg"), "operator", s.profile.businessName.orEmpty(), text, nowIso(), true)
        reply(ChatSendResponse.serializer(), ChatSendResponse(true, t.id))
    }

    on("GET", "$a/notifications") {
        reply(NotificationsResponse.serializer(), NotificationsResponse(s.notifications.sortedByDescending { it.createdAt }))
    }
    on("POST", "$a/notifications/read") {
        val ids = read(MarkNotificationsReadBody.serializer()).ids
        s.notifications.replaceAll { if (ids == null || it.id in ids) it.copy(readAt = it.readAt ?: nowIso()) else it }
        done()
    }

    on("GET", "$a/reviews") {
        val r = s.reviews
        val summary = ReviewsSummary(
            rating = if (r.isEmpty()) 0.0 else round2(r.sumOf { it.rating } / r.size), total = r.size,
            publicCount = r.count { it.isPublic }, dist = (5 downTo 1).map { st -> r.count { it.rating.roundToInt() == st } },
            siteUrl = s.siteUrl,
        )
        reply(ReviewsResponse.serializer(), ReviewsResponse(r.sortedByDescending { it.createdAt }, summary))
    }
    on("POST", "$a/reviews") {
        val b = read(ReviewReplyBody.serializer())
        val rv = s.reviews.firstOrNull { it.id == b.reviewId } ?: fail(404, "Recensione non trovata.")
        if (!rv.canReply) fail(422, "Hai già risposto a questa recensione.")
        s.reviews.put(rv, rv.copy(reply = b.reply.required("Risposta"), replyAt = nowIso(), canReply = false))
        done()
    }

    on("GET", "$a/fleet-positions") {
        val positions = s.fleet.map { f ->
            val ride = s.services.filter { it.assignedDriverId == f.driverId && it.date == today().toString() && it.status !in setOf("completed", "cancelled") }
                .minByOrNull { it.slotTime.orEmpty() }
            f.copy(driverName = f.driverName ?: s.drivers.firstOrNull { it.id == f.driverId }?.name, ride = ride?.let {
                FleetRide(it.refCode, it.slotTime, it.fromLabel, it.toLabel, it.guestName, it.pax, it.childSeat == true, it.corsaStatus, it.live)
            })
        }
        reply(FleetPositionsResponse.serializer(), FleetPositionsResponse(positions))
    }

    on("GET", "$a/planning") {
        val date = q["date"] ?: today().toString()
        val slot = 30
        val items = s.services.filter { it.date == date && it.status != "cancelled" }.sortedBy { it.slotTime }.map { v ->
            PlanningItem(
                id = v.id, source = if (v.isExternal) "ext" else "bk", vehicleId = v.assignedVehicleId, refCode = v.refCode,
                title = "${v.fromLabel} → ${v.toLabel}", guestName = v.guestName, slotTime = v.slotTime,
                startSlot = (LocalTime.parse(v.slotTime ?: "00:00").toSecondOfDay() / 60) / slot, durationSlots = 3,
                isExternal = v.isExternal, pax = v.pax, childSeat = v.childSeat == true, agency = v.agencyLabel,
                flightNumber = v.flightNumber, locked = v.vehicleLocked,
            )
        }
        fun PlanningItem.overlaps(o: PlanningItem) = o !== this && o.vehicleId == vehicleId && o.startSlot < startSlot + durationSlots && startSlot < o.startSlot + o.durationSlots
        val placed = mutableListOf<PlanningItem>()
        items.forEach { i -> placed += i.copy(row = generateSequence(0) { it + 1 }.first { r -> placed.none { it.row == r && i.overlaps(it) } }) }
        val lanes = s.vehicles.map { PlanningLane(it.id, it.name, it.plate, it.vehicleType, it.status, it.photoUrl) }
        reply(PlanningDayResponse.serializer(), PlanningDayResponse(
            date, slot, lanes, placed.map { i -> i.copy(conflict = i.vehicleId != null && placed.any { i.overlaps(it) }) },
            placed.count { it.vehicleId == null },
        ))
    }
    on("POST", "$a/planning/assign-vehicle") {
        val b = read(AssignVehiclePlanningBody.serializer())
        val sv = s.service(b.id)
        if (sv.vehicleLocked) fail(423, "Vettura vinta in gara: è quella promessa al cliente, non si sposta.")
        if (sv.assignedVehicleId != b.fromVehicleId?.ifBlank { null }) fail(409, "Il servizio è stato spostato nel frattempo.")
        val v = b.vehicleId?.ifBlank { null }?.let { id -> s.vehicles.firstOrNull { it.id == id } ?: fail(422, "Veicolo sconosciuto.") }
        s.services.put(sv, sv.copy(assignedVehicleId = v?.id, vehicleType = v?.vehicleType ?: sv.vehicleType))
        s.ext[sv.id]?.let { s.ext[sv.id] = it.copy(vehicleId = v?.id) }
        done()
    }

    on("GET", "$a/stats") {
        val t = today()
        val (from, to) = when (q["period"]) {
            "week" -> t.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
            "year" -> t.withDayOfYear(1) to t.withDayOfYear(t.lengthOfYear())
            else -> t.withDayOfMonth(1) to t.withDayOfMonth(t.lengthOfMonth())
        }
        val rides = s.services.filter { it.status != "cancelled" && it.date.orEmpty() in from.toString()..to.toString() }
        fun sum(src: String) = rides.filter { it.source == src }.sumOf { it.priceTotal }
        val revenue = rides.sumOf { it.priceTotal }
        val r = s.reviews
        reply(StatsData.serializer(), StatsData(
            revenue = revenue, ridesCount = rides.size, avgRide = if (rides.isEmpty()) 0.0 else round2(revenue / rides.size),
            pendingBalance = rides.sumOf { it.unpaid() }, bySource = StatsBySource(sum("bk"), sum("direct"), sum("supplier")),
            byDriver = rides.groupBy { it.assignedDriverId }.map { (id, vs) ->
                StatsDriverRow(vs.first().assignedDriverName, id, vs.size, vs.sumOf { it.priceTotal }, vs.sumOf { it.unpaid() })
            },
            daily = rides.groupBy { it.date!! }.toSortedMap().map { (d, vs) -> StatsDailyPoint(d, vs.sumOf { it.priceTotal }) },
            reviews = StatsReviews(if (r.isEmpty()) 0.0 else round2(r.sumOf { it.rating } / r.size), r.size, s.siteUrl.orEmpty()),
        ))
    }

    fun slugNames() = s.locations.map { SlugName(it.slug, it.name) }
    on("GET", "$a/settings") {
        reply(OperatorSettings.serializer(), OperatorSettings(s.terms, OperatorZones(slugNames(), s.zones), s.radar, slugNames()))
    }
    on("PUT", "$a/settings") {
        val section = runCatching { bkJson.parseToJsonElement(body).jsonObject["section"]!!.jsonPrimitive.content }.getOrNull()
        when (section) {
            "terms" -> read(SaveTermsBody.serializer()).run {
                if (nightSurchargePct !in 0..100 || autoAcceptHours < 0 || cancellationFreeHours < 0) fail(422, "Valori non validi.")
                runCatching { LocalTime.parse(nightSurchargeStart); LocalTime.parse(nightSurchargeEnd) }.getOrElse { fail(422, "Orario non valido.") }
                s.terms = OperatorTerms(autoAcceptHours, cancellationFreeHours, nightSurchargePct, nightSurchargeStart, nightSurchargeEnd)
            }
            "zones" -> read(SaveZonesBody.serializer()).zones.onEach(s::location).let { s.zones = it }
            "radar" -> read(SaveRadarBody.serializer()).run {
                baseSlug?.let(s::location)
                if (bufferMin !in 0..240) fail(422, "Margine non valido.")
                s.radar = OperatorRadar(enabled, baseSlug, bufferMin)
            }
            else -> fail(422, "Sezione sconosciuta.")
        }
        done()
    }
    on("PUT", "$a/settings/password") {
        val b = read(ChangePasswordBody.serializer())
        val account = s.accounts.first { it.email == user }
        if (account.password != b.currentPassword) fail(422, "La password attuale non è corretta.")
        if (b.newPassword.length < 8) fail(422, "La nuova password deve avere almeno 8 caratteri.")
        account.password = b.newPassword
        done()
    }
    on("GET", "$a/regions") { reply(RegionsResponse.serializer(), s.regions) }
    on("PUT", "$a/regions") {
        val wanted = read(RegionsUpdateBody.serializer()).regions
        wanted.firstOrNull { it !in s.regions.available }?.let { fail(422, "Regione sconosciuta: $it") }
        s.regions = s.regions.copy(selected = wanted)
        done()
    }
}
