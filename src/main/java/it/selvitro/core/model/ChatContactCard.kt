package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Serializable, so renaming properties changes the encoded field names and breaks previously
 * stored or sent data.
 */
@Serializable
data class ChatContactCard(
    val kind: String,
    val operatorId: String,
    val driverId: String? = null,
    val name: String,
) {
    /** Composite key; a missing driver is written as "-". */
    val id: String get() = "$kind:$operatorId:${driverId ?: "-"}"
}
