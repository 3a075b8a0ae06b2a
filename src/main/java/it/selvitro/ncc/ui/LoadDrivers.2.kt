package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi

/** Carica gli autisti per ProfileScreen. */
internal suspend fun LoadDriversInternal(api: NccApi): List<DriverCard> {
    // Only the drivers list from the response is returned.
    return api.drivers().drivers
}
