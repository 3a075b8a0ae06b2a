/*
 * Holds optional instruction text; a missing field deserializes as null.
 */
package it.selvitro.core.maps

import kotlinx.serialization.Serializable

@Serializable
internal data class NavigationInstruction(val instructions: String? = null)
