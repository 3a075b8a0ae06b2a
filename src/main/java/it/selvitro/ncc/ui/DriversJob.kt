/*
 * Calls api.drivers() and returns its driver list, or any thrown exception, as a Result.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi

internal suspend fun loadDrivers(api: NccApi): Result<List<DriverCard>> = runCatching { api.drivers().drivers }
