/*
 * Serializable payload pairing a review's identifier with the reply text for that review.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReplyBody(
    val reviewId: String,
    val reply: String
)
