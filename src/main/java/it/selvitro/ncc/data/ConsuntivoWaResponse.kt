/*
 * Serializable response whose defaults (false, empty string, null) let decoding succeed when keys
 * are absent.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ConsuntivoWaResponse(
  val ok: Boolean = false,
  val waUrl: String = "",
  val pdfUrl: String? = null
)
