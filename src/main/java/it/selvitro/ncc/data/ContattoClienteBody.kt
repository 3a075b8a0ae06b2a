/*
 * Serializable body holding one required boolean, contattato, with no default value.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ContattoClienteBody(
  val contattato: Boolean
)
