/*
 * Settings calls for the driver app: one read that decodes OperatorSettings, and PUT writes that
 * each encode a typed body with bkJson before sending it.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

// ── Settings & password ─────────────────────────────────────────────

suspend fun NccApi.settings(): OperatorSettings =
    request("api/driver-app/settings", OperatorSettings.serializer())

/**
 * saveTerms, saveZones and saveRadar all PUT to the same settings path. They differ only in the
 * body type and serializer used to build the JSON.
 */
suspend fun NccApi.saveTerms(body: SaveTermsBody): OkResponse =
    request(
        "api/driver-app/settings",
        OkResponse.serializer(),
        method = "PUT",
        body = bkJson.encodeToString(SaveTermsBody.serializer(), body),
    )

suspend fun NccApi.saveZones(body: SaveZonesBody): OkResponse =
    request(
        "api/driver-app/settings",
        OkResponse.serializer(),
        method = "PUT",
        body = bkJson.encodeToString(SaveZonesBody.serializer(), body),
    )

suspend fun NccApi.saveRadar(body: SaveRadarBody): OkResponse =
    request(
        "api/driver-app/settings",
        OkResponse.serializer(),
        method = "PUT",
        body = bkJson.encodeToString(SaveRadarBody.serializer(), body),
    )

/**
 * The password change goes to its own sub-path, still with PUT and a bkJson-encoded body, and
 * success is decoded as OkResponse.
 */
suspend fun NccApi.changePassword(body: ChangePasswordBody): OkResponse =
    request(
        "api/driver-app/settings/password",
        OkResponse.serializer(),
        method = "PUT",
        body = bkJson.encodeToString(ChangePasswordBody.serializer(), body),
    )
