/*
 * Fetches vehicle cards from the API, falling back to an empty list if the call throws.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.VehicleCard

private suspend fun loadVehicles(api: NccApi): List<VehicleCard> =
    runCatching { api.vehicles().vehicles }.getOrDefault(emptyList())
