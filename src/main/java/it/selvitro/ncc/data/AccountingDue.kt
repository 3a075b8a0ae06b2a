package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// ─── Contabilità ────────────────────────────────────────────────────────────
@Serializable data class AccountingDue(
    val id: String,
    val date: String,
    val counterpart: String,            // nome controparte
    val guestName: String? = null,
    val amount: Double,
    val direction: String,
    val dueDate: String,
    val overdue: Boolean,
)
