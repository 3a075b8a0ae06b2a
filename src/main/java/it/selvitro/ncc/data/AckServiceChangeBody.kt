package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Body di conferma (ack) di una modifica di servizio.
 *
 * @param table nome tabella sorgente.
 * @param id    id della modifica.
 * @param action azione da registrare per la modifica.
 * @param kind  tipo di modifica; `"change"` se omesso.
 */
@Serializable
data class AckServiceChangeBody(
    val table: String,
    val id: String,
    val action: String,
    val kind: String = "change",
)
