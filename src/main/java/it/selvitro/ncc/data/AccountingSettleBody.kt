/*
 * Serializable body with one required field, the service's id.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountingSettleBody(
    val serviceId: String
)
