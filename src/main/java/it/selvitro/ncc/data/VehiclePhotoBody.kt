/*
 * JSON body for uploadVehiclePhoto: the base64 image text and its kind.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class VehiclePhotoBody(val imageBase64: String, val kind: String)
