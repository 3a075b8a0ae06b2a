/*
 * Proposes a dispatch package with the chosen vehicle, passing that card's vehicleType and id to
 * proposeDispatchPackage.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.VehicleCard

/**
 * net may be null and is forwarded unchanged.
 */
suspend fun requestsScreenPropose(
    api: NccApi,
    dp: DispatchPackage,
    net: Double?,
    vehicle: VehicleCard
): DispatchOutcome = proposeDispatchPackage(
    api = api,
    dp = dp,
    net = net,
    vehicleType = vehicle.vehicleType,
    vehicleId = vehicle.id
)
