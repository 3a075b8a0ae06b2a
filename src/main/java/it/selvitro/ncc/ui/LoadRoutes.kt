package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RoutesResponse

/** Loads the routes; any failure yields null. */
private suspend fun loadRoutes(api: NccApi): RoutesResponse? =
    runCatching { api.routes() }.getOrNull()
