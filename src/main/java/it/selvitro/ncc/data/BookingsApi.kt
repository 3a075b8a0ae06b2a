package it.selvitro.ncc.data

import it.selvitro.core.model.ServiceCard

/**
 * elenco paginato dei viaggi: [limit] default 30, limitato a 1..100 per pagina;
 * [cursor] (se non vuoto) per la pagina successiva.
 */
suspend fun NccApi.bookings(limit: Int = 30, cursor: String? = null): BookingsResponse =
    request(
        path = "api/driver-app/bookings",
        serializer = BookingsResponse.serializer(),
        query = buildMap {
            // out-of-range limits are clamped rather than rejected, e.g. 0 becomes 1 and 500
            // becomes 100.
            put("limit", limit.coerceIn(1, 100).toString())
            // a null, empty or whitespace-only cursor is left out of the query entirely.
            if (!cursor.isNullOrBlank()) put("cursor", cursor)
        },
    )

/**
 * Cerca una prenotazione per riferimento. Null se non esiste.
 */
suspend fun NccApi.bookingByRef(ref: String): ServiceCard? =
    request("api/driver-app/bookings", BookingsResponse.serializer(), query = mapOf("ref" to ref))
        .bookings.firstOrNull()
