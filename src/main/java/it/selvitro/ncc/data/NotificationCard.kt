package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Notifica del feed; non letta finché [readAt] è null. */
@Serializable
data class NotificationCard(
    val id: String,
    val type: String,
    val title: String,
    val body: String? = null,
    val refCode: String? = null,
    val createdAt: String,
    val readAt: String? = null,
) {
    val createdAtValue: Long? get() = parseIsoToEpochMillis(createdAt)
    val isUnread: Boolean get() = readAt == null
}
