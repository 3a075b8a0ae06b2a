package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// --- Vehicle photos ---

@Serializable
data class VehiclePhoto(val id: String, val kind: String, val url: String)
