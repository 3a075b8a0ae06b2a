/*
 * Serializable body carrying an optional list of string ids, null by default.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsReadBody(val ids: List<String>? = null)
