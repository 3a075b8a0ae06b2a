/*
 * Serializable request body pairing two slugs with an active flag, all three required.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class PricingToggleBody(
    val fromSlug: String,
    val toSlug: String,
    val active: Boolean,
)
