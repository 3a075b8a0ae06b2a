package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// ── Consuntivo driver ─────────────────────────────────────────────────────────

@Serializable
data class DriverConsuntivoByOrigin(val selvitro: Int, val external: Int)
