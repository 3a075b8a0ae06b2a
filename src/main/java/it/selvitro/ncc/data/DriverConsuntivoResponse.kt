/*
 * Bundles a DriverConsuntivo with two URL strings, decoded through kotlinx.serialization.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so any missing key fails decoding.
 */
@Serializable
data class DriverConsuntivoResponse(
    val data: DriverConsuntivo,
    @SerialName("pdfUrl") val pdfUrl: String,
    @SerialName("waUrl")  val waUrl: String,
)
