package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Cliente dell'operatore. */
@Serializable
data class ClientRow(
    val id: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
)
