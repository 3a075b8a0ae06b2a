/*
 * Decoded reply to uploadVehiclePhoto: a success flag and the stored photo.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class VehiclePhotoResponse(val ok: Boolean, val photo: VehiclePhoto)
