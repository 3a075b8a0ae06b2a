/*
 * Calls api.vehicles() and returns its vehicle list, or any thrown exception, as a Result.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.VehicleCard

internal suspend fun loadVehicles(api: NccApi): Result<List<VehicleCard>> = runCatching { api.vehicles().vehicles }
