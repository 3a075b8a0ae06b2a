// State of the stand-in backend (see NccBackend.kt): the seed file's collections, typed with the
// app's own DTOs, plus the sign-in sessions. Seed strings "@d+N" (date), "@d+NTHH:mm" (date-time),
// "@mdN" (day N of this month), "@m±N" (month) and "@t±N" (now ± N minutes) are read relative to
// today in Europe/Rome, so the data is always today's and this month's.
package stubs.backend

import it.selvitro.core.auth.GoTrueTokenResponse
import it.selvitro.core.model.ChatContactCard
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.bkJson
import it.selvitro.ncc.data.*
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

val ROME: ZoneId = ZoneId.of("Europe/Rome")
fun today(): LocalDate = LocalDate.now(ROME)
/** ISO offset date-time, seconds always written (toString drops zero seconds, which Instant.parse refuses). */
fun OffsetDateTime.iso(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
fun nowIso(): String = OffsetDateTime.now(ROME).truncatedTo(ChronoUnit.SECONDS).iso()
fun isoAt(date: String?, time: String?): String =
    LocalDate.parse(date).atTime(LocalTime.parse(time ?: "00:00")).atZone(ROME).toOffsetDateTime().iso()

/** Replaces [old] with [new] in place; returns [new]. */
fun <T> MutableList<T>.put(old: T, new: T): T = new.also { set(indexOf(old), it) }

@Serializable
class Account(val email: String, var password: String? = null, val name: String)

@Serializable
class ChatThread(
    val id: String, val kind: String, val title: String, var closed: Boolean = false, var unread: Boolean = false,
    val contactId: String? = null, val messages: MutableList<ChatMessageCard> = mutableListOf(),
)

/** A flight or train the status/position calls answer for, flown/run along its [stops]. */
@Serializable
class Trip(
    val number: String, val carrier: String? = null, val date: String, val arrival: String, val durationMin: Long,
    var delayMinutes: Int = 0, val origin: String, val destination: String, val terminal: String? = null,
    val gate: String? = null, val stops: List<Stop>,
)

@Serializable
class Stop(val name: String, val lat: Double, val lng: Double)

@Serializable
class BackendState(
    val accounts: MutableList<Account>,
    var profile: PublicProfileData,
    val drivers: MutableList<DriverCard>,
    val vehicles: MutableList<VehicleCard>,
    val services: MutableList<ServiceCard>,
    val ext: MutableMap<String, ExtServiceBody> = mutableMapOf(),
    val dispatch: MutableList<DispatchCard>,
    val offers: MutableList<OfferCard> = mutableListOf(),
    val closedGare: MutableList<ClosedGaraCard>,
    val board: MutableList<MarketListingCard>,
    val myListings: MutableList<MarketListingCard>,
    val listingSource: MutableMap<String, String> = mutableMapOf(),
    val proposalsReceived: MutableList<MarketProposalCard>,
    val proposalsSent: MutableList<MarketProposalCard>,
    val suggestions: MutableList<MarketSuggestionCard>,
    val notifications: MutableList<NotificationCard>,
    val threads: MutableList<ChatThread>,
    val contacts: MutableList<ChatContactCard>,
    val suppliers: MutableList<SupplierFull>,
    val clients: MutableList<ClientRow>,
    val settlements: MutableList<SettlementRow>,
    val locations: MutableList<BatchLocation>,
    val pricing: MutableList<RouteRow>,
    val agentProposals: MutableList<AgentProposal>,
    val tours: MutableList<TourCatalogEntry>,
    val operatorRegion: String? = null,
    var regions: RegionsResponse,
    var terms: OperatorTerms,
    var zones: List<String>,
    var radar: OperatorRadar,
    val reviews: MutableList<ReviewCard>,
    val siteUrl: String? = null,
    val fleet: MutableList<FleetPosition>,
    val trips: List<Trip>,
) {
    @Transient lateinit var backend: NccBackend
    @Transient private val access = mutableMapOf<String, Pair<String, Long>>()
    @Transient private val refreshTokens = mutableMapOf<String, String>()
    /** Sign-ups waiting for their e-mailed PIN: email → (account, PIN). */
    @Transient val pendingSignups = mutableMapOf<String, Pair<Account, String>>()
    /** PKCE auth codes a browser sign-in would have produced: code → email. */
    @Transient val authCodes = mutableMapOf<String, String>()
    @Transient val onboardings = mutableListOf<DriverOnboardBody>()
    @Transient val pushTokens = mutableListOf<PushTokenRequestBody>()
    @Transient val driverPins = mutableMapOf<String, String>()
    @Transient val acks = mutableListOf<AckServiceChangeBody>()
    @Transient val declined = mutableSetOf<String>()
    @Transient val mailed = mutableListOf<SendConsuntivoBody>()
    @Transient val media = mutableMapOf<String, ByteArray>()
    @Transient private var seq = 0

    fun newId(prefix: String): String = "$prefix-${++seq}".takeUnless { it in usedIds() } ?: newId(prefix)

    private fun usedIds() = (services.map { it.id } + ext.keys + suppliers.map { it.id } + clients.map { it.id } + vehicles.map { it.id } + drivers.map { it.id } + threads.map { it.id } + settlements.map { it.id } +
        offers.map { it.id } + (board + myListings).map { it.id } + (proposalsReceived + proposalsSent).flatMap { listOfNotNull(it.id, it.counterListing?.id) }).toSet()

    /** Issues a session for [email]: a JWT-shaped access token (name in user_metadata) and a refresh token. */
    fun issue(email: String): GoTrueTokenResponse {
        val ttl = backend.accessTtlSeconds
        val name = accounts.firstOrNull { it.email.equals(email, true) }?.name
        val payload = buildJsonObject {
            put("sub", email); put("email", email); put("exp", System.currentTimeMillis() / 1000 + ttl)
            putJsonObject("user_metadata") { put("full_name", name) }
        }.toString()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val token = "${b64.encodeToString("""{"alg":"none"}""".toByteArray())}.${b64.encodeToString(payload.toByteArray())}.${UUID.randomUUID()}"
        val refresh = UUID.randomUUID().toString()
        access[token] = email to System.currentTimeMillis() + ttl * 1000
        refreshTokens[refresh] = email
        return GoTrueTokenResponse(token, refresh, ttl)
    }

    /** Swaps a refresh token (usable once) for a new session, or null when it is unknown. */
    fun refresh(token: String): GoTrueTokenResponse? = refreshTokens.remove(token)?.let(::issue)

    /** The signed-in email of a valid `Authorization: Bearer` header; 401 otherwise. */
    fun checkBearer(header: String?): String {
        val (email, expires) = access[header?.removePrefix("Bearer ")?.trim()] ?: fail(401, "Token non valido.")
        if (expires < System.currentTimeMillis()) fail(401, "Token scaduto.")
        return email
    }

    /** Ends every access token now (refresh tokens stay), as if they had all expired. */
    fun expireAccessTokens() = synchronized(this) { access.clear() }

    fun service(id: String) = services.firstOrNull { it.id == id } ?: fail(404, "Servizio non trovato.")
    fun driverName(id: String?) = id?.let { d -> drivers.firstOrNull { it.id == d }?.name ?: fail(422, "Autista sconosciuto.") }
    fun location(slug: String) = locations.firstOrNull { it.slug == slug } ?: fail(422, "Località sconosciuta: $slug")

    /** The card the app lists for an external service, keeping the ride's progress from [old]. */
    fun extCard(id: String, b: ExtServiceBody, old: ServiceCard?): ServiceCard {
        val vehicle = vehicles.firstOrNull { it.id == b.vehicleId }
        val base = old ?: ServiceCard(
            id = id, refCode = "EXT-${id.substringAfterLast('-').uppercase()}", pax = b.pax, vehicleType = "sedan",
            priceTotal = b.price, status = "confirmed", isExternal = true, source = b.source, createdAt = nowIso(),
        )
        return base.copy(
            date = b.date, slotTime = b.time, fromLabel = b.from, toLabel = b.to, routeLabel = "${b.from} → ${b.to}",
            pickupAddress = b.pickupAddress, dropoffAddress = b.dropoffAddress, pax = b.pax, luggage = b.luggage,
            childSeat = b.childSeat, notes = b.notes, flightNumber = b.flightNumber,
            vehicleType = vehicle?.vehicleType ?: base.vehicleType, priceTotal = b.price, balanceAmount = b.balanceAmount,
            assignedVehicleId = b.vehicleId, assignedDriverId = b.driverId, assignedDriverName = driverName(b.driverId),
            guestName = b.guestName, guestPhone = b.guestPhone, source = b.source,
            supplierName = suppliers.firstOrNull { it.id == b.supplierId }?.name,
        )
    }

    companion object {
        private val TOKEN = Regex("\"@(d|md|m|t)([+-]?\\d+)?(?:T(\\d\\d:\\d\\d))?\"")

        fun load(text: String): BackendState {
            val expanded = TOKEN.replace(text) { m ->
                val (kind, nRaw, time) = m.destructured
                val n = nRaw.ifEmpty { "0" }.toLong()
                val day = if (kind == "md") today().withDayOfMonth(n.toInt().coerceIn(1, today().lengthOfMonth())) else today().plusDays(n)
                "\"" + when {
                    kind == "m" -> YearMonth.from(today()).plusMonths(n).toString()
                    kind == "t" -> OffsetDateTime.now(ROME).plusMinutes(n).truncatedTo(ChronoUnit.MINUTES).iso()
                    time.isNotEmpty() -> isoAt(day.toString(), time)
                    else -> day.toString()
                } + "\""
            }
            return bkJson.decodeFromString(serializer(), expanded).apply {
                ext.forEach { (id, b) -> if (services.none { it.id == id }) services += extCard(id, b, null) }
            }
        }
    }
}
