/*
 * Holds an optional encoded polyline string; a missing field deserializes as null.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class EncodedPolyline(val encodedPolyline: String? = null)
