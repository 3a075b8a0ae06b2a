package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Wrapper response for a single service detail.
 *
 * The backend returns the service nested under a `"service"` key.
 */
@Serializable
data class ExtServiceDetailResponse(
    val service: ExtServiceDetail
)
