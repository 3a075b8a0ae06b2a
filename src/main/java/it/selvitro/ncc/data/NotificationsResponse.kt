/*
 * Wire shape of the notification feed as the server sends it.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(
    val notifications: List<NotificationCard>
)
