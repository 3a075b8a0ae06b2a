/*
 * Wire shape of the operator's client list as the server sends it.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientsResponse(
    val clients: List<ClientRow>
)
