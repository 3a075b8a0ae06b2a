/*
 * Wraps the driver-app accounting and supplier-settlement endpoints as suspend extensions on
 * NccApi. Each one makes a single request call with a path, the serializer for its typed response,
 * and either query parameters or a body JSON-encoded with bkJson. Reads pass no method, while
 * writes pass POST or DELETE. The functions share no state and need no call order. accounting
 * always sends filter and adds month and year only when they are non-null.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

/**
 * Contabilità + Consuntivi + Estratto conto fornitori.
 */

// ─── Contabilità ────────────────────────────────────────────────────────────
suspend fun NccApi.accounting(
    filter: String = "all", month: String? = null, year: String? = null
): AccountingResponse = request(
    "api/driver-app/accounting", AccountingResponse.serializer(),
    query = mapOf("filter" to filter).let { q ->
        buildMap { putAll(q); if (month != null) put("month", month); if (year != null) put("year", year) }
    }
)

/**
 * Posts only the service id, wrapped in AccountingSettleBody, and gets back a plain OkResponse.
 */
suspend fun NccApi.settleDue(serviceId: String): OkResponse = request(
    "api/driver-app/accounting/settle", OkResponse.serializer(), method = "POST",
    body = bkJson.encodeToString(AccountingSettleBody.serializer(), AccountingSettleBody(serviceId))
)

/**
 * A null email is passed into SendConsuntivoBody as it is.
 */
suspend fun NccApi.sendConsuntivo(filter: String, month: String, email: String?): SendConsuntivoResponse = request(
    "api/driver-app/accounting/send-consuntivo", SendConsuntivoResponse.serializer(), method = "POST",
    body = bkJson.encodeToString(SendConsuntivoBody.serializer(), SendConsuntivoBody(filter, month, email))
)

/**
 * Takes the same filter and month as sendConsuntivo, but sends them as query parameters and has no
 * email.
 */
suspend fun NccApi.consuntivoWaLink(filter: String, month: String): ConsuntivoWaResponse = request(
    "api/driver-app/accounting/consuntivo-wa-link", ConsuntivoWaResponse.serializer(),
    query = mapOf("month" to month, "filter" to filter)
)

// ─── Estratto conto fornitori ───────────────────────────────────────────────
suspend fun NccApi.supplierSettlements(counterpart: String): SupplierSettlementsResponse = request(
    "api/driver-app/supplier-settlements", SupplierSettlementsResponse.serializer(),
    query = mapOf("counterpart" to counterpart)
)

/**
 * Uses the same path as supplierSettlements and is told apart by POST. The caller supplies the
 * direction string as it is.
 */
suspend fun NccApi.addSupplierSettlement(
    counterpartKey: String, counterpartName: String, direction: String, amount: Double, note: String?
): OkIdResponse = request(
    "api/driver-app/supplier-settlements", OkIdResponse.serializer(), method = "POST",
    body = bkJson.encodeToString(SupplierSettlementBody.serializer(),
        SupplierSettlementBody(counterpartKey, counterpartName, direction, amount, note))
)

/**
 * Shares the path with the two calls above and sends the id as a query parameter, not in a body.
 */
suspend fun NccApi.deleteSupplierSettlement(id: String): OkResponse = request(
    "api/driver-app/supplier-settlements", OkResponse.serializer(),
    query = mapOf("id" to id), method = "DELETE"
)
