/*
 * Extension functions on NccApi that turn each call into one request. Each request gets a path and
 * a reply serializer, plus an HTTP method, a JSON body encoded with bkJson, or query parameters
 * where needed. Read, update and delete all use the same ext-services/$id path and differ only by
 * method.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

/**
 * No method is passed, so the request's default applies. The id is interpolated straight into the
 * path, so the caller must pass a value that fits one URL segment.
 */
suspend fun NccApi.extService(id: String): ExtServiceDetailResponse =
    request("api/driver-app/ext-services/$id", ExtServiceDetailResponse.serializer())

/**
 * PATCH sends the whole ExtServiceBody as a JSON string encoded by bkJson, and the reply is
 * decoded as OkIdResponse.
 */
suspend fun NccApi.updateExtService(id: String, body: ExtServiceBody): OkIdResponse =
    request(
        "api/driver-app/ext-services/$id",
        OkIdResponse.serializer(),
        method = "PATCH",
        body = bkJson.encodeToString(ExtServiceBody.serializer(), body),
    )

suspend fun NccApi.deleteExtService(id: String): OkResponse =
    request("api/driver-app/ext-services/$id", OkResponse.serializer(), method = "DELETE")

// ── Live tracking ───────────────────────────────────────────────────
// Lookup di stato/posizione di un volo o treno.

suspend fun NccApi.flightStatus(flight: String, date: String): FlightStatusResponse =
    request(
        "api/flights/status",
        FlightStatusResponse.serializer(),
        query = mapOf("flight" to flight, "date" to date),
    )

/**
 * Shares the flight status path, marked by type=train, and sends the train number under the flight
 * key. For example, train "9612" gives flight=9612, type=train, plus date and carrier.
 */
suspend fun NccApi.trainStatus(train: String, date: String, carrier: String): TrainStatusResponse =
    request(
        "api/flights/status",
        TrainStatusResponse.serializer(),
        query = mapOf("type" to "train", "flight" to train, "date" to date, "carrier" to carrier),
    )

suspend fun NccApi.flightPosition(flight: String, date: String): FlightPositionResponse =
    request(
        "api/flights/position",
        FlightPositionResponse.serializer(),
        query = mapOf("flight" to flight, "date" to date),
    )

/**
 * Uses the trains position path but still sends the train number under the flight key, with
 * carrier included as in trainStatus.
 */
suspend fun NccApi.trainPosition(train: String, date: String, carrier: String): TrainPositionResponse =
    request(
        "api/trains/position",
        TrainPositionResponse.serializer(),
        query = mapOf("flight" to train, "date" to date, "carrier" to carrier),
    )
