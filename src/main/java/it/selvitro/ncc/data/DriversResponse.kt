/*
 * Wire shape of the driver list as the server sends it.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class DriversResponse(
    val drivers: List<DriverCard>
)
