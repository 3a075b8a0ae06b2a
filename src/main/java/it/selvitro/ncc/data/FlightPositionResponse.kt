/*
 * Wraps one optional flight position for decoding; a missing position field decodes as null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class FlightPositionResponse(val position: FlightPosition? = null)
