/*
 * Suspend extension functions on NccApi that list, create and update suppliers and clients through
 * its request helper, so each must run inside a coroutine. List calls pass only a path, serializer
 * and optional query, with no method or body. Creates send a bkJson-encoded upsert body with POST
 * to the collection path and decode an OkIdResponse. Updates send the same body type with PATCH to
 * the collection path plus the id and decode a plain OkResponse.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

// ─────────────────────────────────────────────────────────────────────
//  CRUD anagrafiche
// ─────────────────────────────────────────────────────────────────────

// ── Fornitori ────────────────────────────────────────────────────────
suspend fun NccApi.suppliersFull(): SuppliersFullResponse =
    request("api/driver-app/suppliers", SuppliersFullResponse.serializer(), query = mapOf("all" to "1"))

/**
 * The body is encoded to a JSON string here, so request receives text, not the object.
 */
suspend fun NccApi.createSupplier(body: SupplierUpsertBody): OkIdResponse =
    request(
        "api/driver-app/suppliers",
        OkIdResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(SupplierUpsertBody.serializer(), body),
    )

/**
 * The id is inserted into the path as given, and creation and update share one body type.
 */
suspend fun NccApi.updateSupplier(id: String, body: SupplierUpsertBody): OkResponse =
    request(
        "api/driver-app/suppliers/$id",
        OkResponse.serializer(),
        method = "PATCH",
        body = bkJson.encodeToString(SupplierUpsertBody.serializer(), body),
    )

// ── Clienti (operatore) ──────────────────────────────────────────────
suspend fun NccApi.operatorClients(): ClientsResponse =
    request("api/driver-app/clients", ClientsResponse.serializer())

/**
 * Same pattern as createSupplier, with the clients path and ClientUpsertBody.
 */
suspend fun NccApi.createClient(body: ClientUpsertBody): OkIdResponse =
    request(
        "api/driver-app/clients",
        OkIdResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(ClientUpsertBody.serializer(), body),
    )

suspend fun NccApi.updateClient(id: String, body: ClientUpsertBody): OkResponse =
    request(
        "api/driver-app/clients/$id",
        OkResponse.serializer(),
        method = "PATCH",
        body = bkJson.encodeToString(ClientUpsertBody.serializer(), body),
    )
