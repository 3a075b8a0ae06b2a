/*
 * Serializable body carrying a single whole number of minutes.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class LateBody(val minutes: Int)
