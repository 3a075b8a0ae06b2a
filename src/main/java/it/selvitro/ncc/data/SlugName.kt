/*
 * Holds a serializable slug and name pair, both required non-null strings.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class SlugName(
    val slug: String,
    val name: String,
)
