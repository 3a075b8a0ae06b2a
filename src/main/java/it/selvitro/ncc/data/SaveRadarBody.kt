package it.selvitro.ncc.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** Payload della scheda Radar (section=radar). */
@Serializable
data class SaveRadarBody(
    val enabled: Boolean,
    val baseSlug: String? = null,
    val bufferMin: Int,
    @EncodeDefault val section: String = "radar",
)
