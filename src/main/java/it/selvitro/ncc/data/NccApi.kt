/*
 * Sends every backend call through one generic request method: it gets an access token from
 * AuthStore, builds the URL from baseUrl, the relative path and the query map, and sends a JSON
 * request with OkHttp on the IO dispatcher. It then maps the HTTP status either to a value decoded
 * with bkJson or to an NccApiException subclass. The domain methods below only choose the path,
 * the result serializer, the HTTP method, the query or an encoded body. On a 401 the token is
 * refreshed once and request calls itself again with allowRetry set to false, so a request is sent
 * at most twice.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.ServicesResponse
import it.selvitro.core.model.bkJson
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client REST della Driver App. Ogni chiamata
 * aggiunge l'access token (rinnovato a monte da [AuthStore.refreshIfNeeded]);
 * su 401 prova un refresh forzato e un solo nuovo tentativo.
 */
class NccApi(
    private val auth: AuthStore,
    private val baseUrl: String = nccServer ?: "https://ncc-backend.example",
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Media type attached to every request body; it matches the Content-Type header that request
     * sets on all calls.
     */
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Path must be relative with no leading slash, because request inserts the "/" itself. A query
     * string already written into the path (as dispatch() does with "?supports=tour") is kept, and
     * entries from the query map are appended after it. allowRetry is meant for the internal retry
     * only; callers leave it true.
     */
    suspend fun <T> request(
        path: String,
        serializer: KSerializer<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        allowRetry: Boolean = true,
    ): T {
        // The token is resolved before any network work. An IOException during refresh is reported
        // as Offline, a cancellation is rethrown as is, and any other failure is reported as
        // Unauthorized, so callers otherwise only see NccApiException from this step.
        val token = try {
            // The returned value becomes the Bearer token for the single request built below; a
            // retry fetches it again.
            auth.refreshIfNeeded()
        } catch (_: IOException) {
            throw NccApiException.Offline()
        } catch (e: CancellationException) {
            // This catch must stay before the generic Exception one: CancellationException is
            // itself an Exception and would otherwise be turned into Unauthorized, breaking
            // coroutine cancellation.
            throw e
        } catch (_: Exception) {
            throw NccApiException.Unauthorized()
        }

        // execute() blocks, so the whole network step runs on Dispatchers.IO, while the token step
        // above runs in the caller's context.
        return withContext(Dispatchers.IO) {
            val urlBuilder = (baseUrl + "/" + path).toHttpUrl().newBuilder()
            // addQueryParameter percent-encodes keys and values, so a free-text search term from
            // searchServices can be passed raw.
            for ((key, value) in query) urlBuilder.addQueryParameter(key, value)

            // The same headers are sent on every call, including GETs without a body.
            val requestBuilder = Request.Builder()
                .url(urlBuilder.build())
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("User-Agent", "NccDriver/1.0 Android")

            // OkHttp rejects a POST or PATCH with a null body, so the POST methods below that need
            // no payload send the literal "{}" instead of null.
            if (body != null) {
                requestBuilder.method(method, body.toRequestBody(jsonMediaType))
            } else {
                requestBuilder.method(method, null)
            }

            // Only transport failures (no network, timeout, refused connection) are reported as
            // Offline; any HTTP status, even an error one, arrives as a response.
            val response = try {
                client.newCall(requestBuilder.build()).execute()
            } catch (_: IOException) {
                throw NccApiException.Offline()
            }

            // use closes the response on every branch, including the throws and the nested retry;
            // the body is read fully before the status is examined.
            response.use {
                // A missing body becomes "", so a 2xx with no content fails decoding and surfaces
                // as Decoding, while error statuses simply get no payload text.
                val text = response.body?.string().orEmpty()
                when (response.code) {
                    in 200..299 -> try {
                        // return@withContext leaves the IO block with the decoded value, which
                        // then becomes the result of request.
                        return@withContext bkJson.decodeFromString(serializer, text)
                    } catch (_: Exception) {
                        // Any decoding failure, including a body that does not match the
                        // serializer, is reported only as Decoding and the raw text is dropped.
                        throw NccApiException.Decoding()
                    }
                    401 -> {
                        // The retry call passes allowRetry = false, so a second 401 ends here
                        // instead of recursing again.
                        if (!allowRetry) throw NccApiException.Unauthorized()
                        // Un solo retry con token forzatamente rinnovato.
                        auth.refresh()
                        // Example: the first call gets 401, refresh() renews the token, and the
                        // recursive call resolves the token again, rebuilds the request and gets
                        // 200, whose decoded value is returned; if it gets 401 again, Unauthorized
                        // is thrown.
                        return@withContext request(path, serializer, method, query, body, allowRetry = false)
                    }
                    // These statuses map straight to fixed exception types without reading the
                    // body.
                    403 -> throw NccApiException.Forbidden()
                    404 -> throw NccApiException.NotFound()
                    422 -> {
                        // The body is parsed leniently: if it is not a valid ErrorPayload, the
                        // fixed Italian message is used instead.
                        val payload = runCatching { bkJson.decodeFromString(ErrorPayload.serializer(), text) }.getOrNull()
                        throw NccApiException.Validation(payload?.text ?: "Dati non validi.")
                    }
                    429 -> throw NccApiException.RateLimited()
                    else -> {
                        // Example: status 500 with body {"error":"boom"} gives Server(500,
                        // "boom"); a non-JSON body gives Server(500, null).
                        val payload = runCatching { bkJson.decodeFromString(ErrorPayload.serializer(), text) }.getOrNull()
                        throw NccApiException.Server(response.code, payload?.text)
                    }
                }
            }
        }
    }

    /**
     * Shape of the backend's error body, used only for the 422 branch and the catch-all branch of
     * request.
     */
    @Serializable
    private data class ErrorPayload(val error: String? = null, val message: String? = null) {
        /**
         * A non-empty message wins over error: {"message":"","error":"E"} yields "E", and
         * {"message":"M","error":"E"} yields "M"; it is null when both are missing.
         */
        val text: String? get() = message?.takeIf { it.isNotEmpty() } ?: error
    }

    // ─── Dominio ──────────────────────────────────────────────────────────

    suspend fun getReviews(): ReviewsResponse =
        request("api/driver-app/reviews", ReviewsResponse.serializer())

    /**
     * Shares its path with getReviews; only the POST method and the JSON body tell the two calls
     * apart.
     */
    suspend fun replyToReview(id: String, reply: String): OkResponse =
        request(
            "api/driver-app/reviews",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(ReviewReplyBody.serializer(), ReviewReplyBody(id, reply)),
        )

    /**
     * Plain GET with no query or body; the whole response is decoded into HomeData.
     */
    suspend fun home(): HomeData =
        request("api/driver-app/home", HomeData.serializer())

    /**
     * services, servicesMonth, nextService and searchServices all hit the same endpoint and differ
     * only in the single query parameter each one sends (date, month, next=1 or q).
     */
    suspend fun services(date: String): ServicesResponse =
        request("api/driver-app/services", ServicesResponse.serializer(), query = mapOf("date" to date))

    suspend fun servicesMonth(month: String): ServicesResponse =
        request("api/driver-app/services", ServicesResponse.serializer(), query = mapOf("month" to month))

    suspend fun nextService(): ServicesResponse =
        request("api/driver-app/services", ServicesResponse.serializer(), query = mapOf("next" to "1"))

    suspend fun searchServices(q: String): ServicesResponse =
        request("api/driver-app/services", ServicesResponse.serializer(), query = mapOf("q" to q))

    /**
     * The only endpoint here outside the api/driver-app prefix; platform defaults to "android".
     */
    suspend fun registerPushToken(token: String, platform: String = "android"): OkResponse =
        request(
            "api/driver/push-token",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                PushTokenRequestBody.serializer(),
                PushTokenRequestBody(token, platform),
            ),
        )

    /**
     * vehicleId and driverId are nullable and are passed to the body as given; how nulls are
     * written depends on the bkJson configuration.
     */
    suspend fun assignService(id: String, vehicleId: String?, driverId: String?): OkResponse =
        request(
            "api/driver-app/services/$id/assign",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                AssignRequestBody.serializer(),
                AssignRequestBody(vehicleId, driverId),
            ),
        )

    /**
     * status is sent as a free string; no value check happens on this side.
     */
    suspend fun setServiceStatus(id: String, status: String): OkResponse =
        request(
            "api/driver-app/services/$id/status",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(StatusRequestBody.serializer(), StatusRequestBody(status)),
        )

    /**
     * minutes is forwarded unchanged, with no range check on this side.
     */
    suspend fun declareLate(id: String, minutes: Int): OkResponse =
        request(
            "api/driver-app/services/$id/late",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(LateBody.serializer(), LateBody(minutes)),
        )

    /** Marca o rimuove la segnalazione «cliente contattato» su un servizio. */
    suspend fun setClienteContattato(id: String, contattato: Boolean): OkResponse =
        request(
            "api/driver-app/services/$id/contatto-cliente",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                ContattoClienteBody.serializer(),
                ContattoClienteBody(contattato = contattato),
            ),
        )

    /**
     * Registra l'esito della riscossione del saldo di un servizio (esito,
     * metodo, nota). Backend: POST
     * `api/driver-app/services/{id}/collect-balance`.
     */
    suspend fun collectBalance(
        id: String,
        outcome: String,
        method: String?,
        note: String,
    ): OkResponse = request(
        "api/driver-app/services/$id/collect-balance",
        OkResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(
            CollectBalanceRequestBody.serializer(),
            CollectBalanceRequestBody(outcome = outcome, method = method, note = note),
        ),
    )

    /**
     * Plain GET of the drivers list; createDriver and updateDriver below write to the same
     * collection path.
     */
    suspend fun drivers(): DriversResponse =
        request("api/driver-app/drivers", DriversResponse.serializer())

    /**
     * period travels as the only query parameter and is sent as given.
     */
    suspend fun stats(period: String): StatsData =
        request("api/driver-app/stats", StatsData.serializer(), query = mapOf("period" to period))

    suspend fun fleetPositions(): FleetPositionsResponse =
        request("api/driver-app/fleet-positions", FleetPositionsResponse.serializer())

    suspend fun chatThreads(): ChatThreadsResponse =
        request("api/driver-app/chat", ChatThreadsResponse.serializer())

    /**
     * threadId becomes a path segment; chatSend posts to the list path without it.
     */
    suspend fun chatMessages(threadId: String): ChatMessagesResponse =
        request("api/driver-app/chat/$threadId", ChatMessagesResponse.serializer())

    suspend fun chatSend(body: ChatSendBody): ChatSendResponse =
        request(
            "api/driver-app/chat",
            ChatSendResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(ChatSendBody.serializer(), body),
        )

    // ─── Flotta / fornitori / prezzi (CRUD) ───────────────────────────────

    suspend fun vehicles(): VehiclesResponse =
        request("api/driver-app/vehicles", VehiclesResponse.serializer())

    /**
     * Plain GET with no parameters; the response is decoded into SuppliersResponse.
     */
    suspend fun suppliers(): SuppliersResponse =
        request("api/driver-app/suppliers", SuppliersResponse.serializer())

    suspend fun routes(): RoutesResponse =
        request("api/driver-app/routes", RoutesResponse.serializer())

    /**
     * createExtService and createExtServices post to the same path; only the body shape (single
     * item or batch) differs, and both expect an OkIdResponse.
     */
    suspend fun createExtService(body: ExtServiceBody): OkIdResponse =
        request(
            "api/driver-app/ext-services",
            OkIdResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(ExtServiceBody.serializer(), body),
        )

    suspend fun createExtServices(body: ExtServiceBatchBody): OkIdResponse =
        request(
            "api/driver-app/ext-services",
            OkIdResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(ExtServiceBatchBody.serializer(), body),
        )

    // ─── Profilo / veicoli / autisti (CRUD) ───────────────────────────────

    suspend fun profile(): ProfileData =
        request("api/driver-app/profile", ProfileData.serializer())

    /**
     * Creation POSTs to the collection path, while updateVehicle PATCHes the item path with the
     * same body type.
     */
    suspend fun createVehicle(body: VehicleUpsertBody): OkIdResponse =
        request(
            "api/driver-app/vehicles",
            OkIdResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(VehicleUpsertBody.serializer(), body),
        )

    /**
     * PATCH reuses VehicleUpsertBody, so the fields sent are whatever that body serializes.
     */
    suspend fun updateVehicle(id: String, body: VehicleUpsertBody): OkIdResponse =
        request(
            "api/driver-app/vehicles/$id",
            OkIdResponse.serializer(),
            method = "PATCH",
            body = bkJson.encodeToString(VehicleUpsertBody.serializer(), body),
        )

    /**
     * Same collection/item split as for vehicles: POST to create, PATCH on drivers/{id} to update.
     */
    suspend fun createDriver(body: DriverUpsertBody): OkIdResponse =
        request(
            "api/driver-app/drivers",
            OkIdResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(DriverUpsertBody.serializer(), body),
        )

    suspend fun updateDriver(id: String, body: DriverUpsertBody): OkIdResponse =
        request(
            "api/driver-app/drivers/$id",
            OkIdResponse.serializer(),
            method = "PATCH",
            body = bkJson.encodeToString(DriverUpsertBody.serializer(), body),
        )

    /**
     * The PIN is sent in the JSON body of a POST, never in the URL or query.
     */
    suspend fun setDriverPin(id: String, pin: String): OkResponse =
        request(
            "api/driver-app/drivers/$id/pin",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(DriverPinBody.serializer(), DriverPinBody(pin)),
        )

    // ─── Prezzi / tariffario motore (CRUD) ────────────────────────────────

    suspend fun pricing(): PricingData =
        request("api/driver-app/pricing", PricingData.serializer())

    /**
     * Same path as pricing(); GET reads the price list and POST saves it.
     */
    suspend fun savePricing(body: PricingUpsertBody): PricingSaveResponse =
        request(
            "api/driver-app/pricing",
            PricingSaveResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(PricingUpsertBody.serializer(), body),
        )

    /**
     * Proposte di tratta formulate dall'agente, da confermare o rifiutare con
     * [decideAgentProposal]. Backend: GET/POST `api/driver-app/pricing/proposals`.
     */
    suspend fun agentProposals(): AgentProposalsResponse =
        request("api/driver-app/pricing/proposals", AgentProposalsResponse.serializer())

    /**
     * The boolean is turned into the action string sent to the server: true gives "confirm" and
     * false gives "reject".
     */
    suspend fun decideAgentProposal(id: String, confirm: Boolean): OkResponse =
        request(
            "api/driver-app/pricing/proposals",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                AgentProposalDecisionBody.serializer(),
                AgentProposalDecisionBody(id, if (confirm) "confirm" else "reject"),
            ),
        )

    /**
     * Posts whatever PricingToggleBody carries to its own toggle sub-path.
     */
    suspend fun togglePricing(body: PricingToggleBody): OkResponse =
        request(
            "api/driver-app/pricing/toggle",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(PricingToggleBody.serializer(), body),
        )

    // ─── Proposte-scambio e spunti del mercato ────────────────────────────

    suspend fun respondMarketProposal(id: String, action: String): OkResponse =
        request(
            "api/driver-app/market/proposals/$id/respond",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(MarketRespondBody.serializer(), MarketRespondBody(action)),
        )

    /** Rilancia uno spunto come proposta-scambio (corpo vuoto). */
    suspend fun proposeMarketSuggestion(id: String): OkResponse =
        request(
            "api/driver-app/market/suggestions/$id/propose",
            OkResponse.serializer(),
            method = "POST",
            body = "{}",
        )

    /** Archivia uno spunto senza rilanciarlo (corpo vuoto). */
    suspend fun dismissMarketSuggestion(id: String): OkResponse =
        request(
            "api/driver-app/market/suggestions/$id/dismiss",
            OkResponse.serializer(),
            method = "POST",
            body = "{}",
        )

    /** Riconosci la modifica/annullamento di un servizio. */
    suspend fun ackServiceChange(
        table: String, id: String, action: String, kind: String = "change",
    ): OkResponse =
        request(
            "api/driver-app/service-change/ack",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                AckServiceChangeBody.serializer(),
                AckServiceChangeBody(table, id, action, kind),
            ),
        )

    // ─── Marketplace: offerte d'incarico in push (dispatch) ───────────────

    suspend fun dispatch(): DispatchResponse =
        request("api/driver-app/dispatch?supports=tour", DispatchResponse.serializer())

    /**
     * offerDispatch and offerDispatchGroup build the same OfferRequestBody and differ only in the
     * path (single job or whole group); every offer field defaults to null.
     */
    suspend fun offerDispatch(
        jobId: String, net: Double? = null, vehicleType: String? = null, vehicleId: String? = null,
    ): OfferResultResponse =
        request(
            "api/driver-app/dispatch/$jobId/offer",
            OfferResultResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                OfferRequestBody.serializer(),
                OfferRequestBody(net, vehicleType, vehicleId),
            ),
        )

    /** Rifiuta un'offerta (corpo `{}`). */
    suspend fun declineDispatch(jobId: String): OkResponse =
        request("api/driver-app/dispatch/$jobId/decline", OkResponse.serializer(), method = "POST", body = "{}")

    /** Invia un'offerta su un tour multi-giorno intero. */
    suspend fun offerDispatchGroup(
        groupId: String, net: Double? = null, vehicleType: String? = null, vehicleId: String? = null,
    ): OfferResultResponse =
        request(
            "api/driver-app/dispatch/group/$groupId/offer",
            OfferResultResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                OfferRequestBody.serializer(),
                OfferRequestBody(net, vehicleType, vehicleId),
            ),
        )

    /** Rifiuta un tour multi-giorno intero. */
    suspend fun declineDispatchGroup(groupId: String): OkResponse =
        request(
            "api/driver-app/dispatch/group/$groupId/decline",
            OkResponse.serializer(),
            method = "POST",
            body = "{}",
        )

    // ─── Bacheca: annunci di trasporto ────────────────────────────────────

    suspend fun market(): MarketBoard =
        request("api/driver-app/market", MarketBoard.serializer())

    /**
     * Returns OkIdResponse, unlike claim, cancel and propose on listings, which return a plain
     * OkResponse.
     */
    suspend fun publishMarketRide(body: MarketPublishBody): OkIdResponse =
        request(
            "api/driver-app/market/publish",
            OkIdResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(MarketPublishBody.serializer(), body),
        )

    /** «Ce l'ho io»: avvia il dialogo (corpo `{}`). */
    suspend fun claimListing(id: String): OkResponse =
        request("api/driver-app/market/listings/$id/claim", OkResponse.serializer(), method = "POST", body = "{}")

    /** Ritira l'annuncio (corpo vuoto). */
    suspend fun cancelMarketListing(id: String): OkResponse =
        request("api/driver-app/market/listings/$id/cancel", OkResponse.serializer(), method = "POST", body = "{}")

    /** Invia una proposta su un annuncio. */
    suspend fun proposeMarket(listingId: String, body: MarketProposeBody): OkResponse =
        request(
            "api/driver-app/market/listings/$listingId/propose",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(MarketProposeBody.serializer(), body),
        )

    // ─── Notifiche ────────────────────────────────────────────────────────

    suspend fun notifications(): NotificationsResponse =
        request("api/driver-app/notifications", NotificationsResponse.serializer())

    /**
     * ids defaults to null and is passed to the body as it is; no list is built on the client.
     */
    suspend fun markNotificationsRead(ids: List<String>? = null): OkResponse =
        request(
            "api/driver-app/notifications/read",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                MarkNotificationsReadBody.serializer(),
                MarkNotificationsReadBody(ids),
            ),
        )

    // ─── Pianificazione giornata ──────────────────────────────────────────

    suspend fun planning(date: String): PlanningDayResponse =
        request("api/driver-app/planning", PlanningDayResponse.serializer(), query = mapOf("date" to date))

    /**
     * Both vehicleId and fromVehicleId are nullable and are forwarded unchanged together with
     * source and id.
     */
    suspend fun assignVehicle(
        source: String, id: String, vehicleId: String?, fromVehicleId: String?,
    ): OkResponse =
        request(
            "api/driver-app/planning/assign-vehicle",
            OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(
                AssignVehiclePlanningBody.serializer(),
                AssignVehiclePlanningBody(source, id, vehicleId, fromVehicleId),
            ),
        )

    // ─── Diretto più giorni ───────────────────────────────────────────────

    suspend fun tours(): ToursResponse =
        request("api/driver-app/tours", ToursResponse.serializer())

    /**
     * Saves through a POST on the tours/price sub-path and decodes a dedicated
     * TourPriceSaveResponse instead of OkResponse.
     */
    suspend fun saveTourPrice(body: TourPriceBody): TourPriceSaveResponse =
        request(
            "api/driver-app/tours/price",
            TourPriceSaveResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(TourPriceBody.serializer(), body),
        )
}
