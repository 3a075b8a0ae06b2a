package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RoutesResponse

/** Richiesta delle rotte usata da [load]. */
internal suspend fun fetchRoutes(api: NccApi): RoutesResponse = api.routes()
