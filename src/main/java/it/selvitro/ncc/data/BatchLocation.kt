/*
 * Serializable record for one location, keyed by a slug, that batch pricing data lists.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class BatchLocation(
    val slug: String,
    val name: String,
    val region: String,
    val province: String,
)
