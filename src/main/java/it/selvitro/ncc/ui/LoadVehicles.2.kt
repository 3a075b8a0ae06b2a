package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.VehicleCard

/** Loads the vehicle list from the API. */
internal suspend fun loadVehicles(api: NccApi): List<VehicleCard> = api.vehicles().vehicles
