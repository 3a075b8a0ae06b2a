package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// ── Review list item ──────────────────────────────────────────────────────────

@Serializable
data class ReviewCard(
    val id: String,
    val guestName: String,
    val rating: Double,
    val comment: String? = null,
    val createdAt: String,
    val route: String? = null,
    val moderationStatus: String,
    val isPublic: Boolean,
    val publicBlockReason: String? = null,
    val reply: String? = null,
    val replyAt: String? = null,
    val canReply: Boolean,
    val driverName: String? = null,
    /** Guest's origin. Absent when unknown. */
    val guestLocation: String? = null,
)
