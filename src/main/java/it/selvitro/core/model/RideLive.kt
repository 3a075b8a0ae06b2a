package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Stato live della corsa.
 */
@Serializable
data class RideLive(
    val phase: String? = null,
    val dueAt: String? = null,
    val overdue: Boolean = false,
    val done: List<RideLiveDone> = emptyList(),
    val lateMinutes: Int? = null,
    val escalated: String? = null,
    val updatedAt: String? = null,
    val steps: List<RideLiveStep>? = null,
    val stale: Boolean? = null
)
