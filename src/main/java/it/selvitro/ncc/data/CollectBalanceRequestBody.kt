/*
 * Serializable request body with a required outcome, plus a method and a note that default to
 * null.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectBalanceRequestBody(
  val outcome: String,
  val method: String? = null,
  val note: String? = null
)
