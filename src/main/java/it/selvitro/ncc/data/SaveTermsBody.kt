package it.selvitro.ncc.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** Payload della scheda Condizioni (section=terms). */
@Serializable
data class SaveTermsBody(
    val autoAcceptHours: Int,
    val cancellationFreeHours: Int,
    val nightSurchargePct: Int,
    val nightSurchargeStart: String,
    val nightSurchargeEnd: String,
    @EncodeDefault val section: String = "terms",
)
