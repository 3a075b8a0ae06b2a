package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Corpo di creazione/modifica di un cliente. */
@Serializable
data class ClientUpsertBody(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
)
