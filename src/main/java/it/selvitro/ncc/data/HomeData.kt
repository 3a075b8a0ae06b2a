/*
 * Serializable summary of an operator name, counts, weekly revenue and service cards.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.ServiceCard
import kotlinx.serialization.Serializable

/**
 * Trailing nullable fields default to null, so payloads missing them still decode.
 */
@Serializable
data class HomeData(
    val operatorName: String,
    val todayCount: Int,
    val openRequestsCount: Int,
    val urgentOpenCount: Int,
    val weekRevenue: Double,
    val nextService: ServiceCard? = null,
    val upcoming: List<ServiceCard>? = null,
    val notificationsUnread: Int? = null,
    val marketBoardCount: Int? = null,
)
