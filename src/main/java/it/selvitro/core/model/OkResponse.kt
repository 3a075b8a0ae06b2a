/*
 * Serializable response body carrying only a boolean ok flag.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean)
