/*
 * Serializable route endpoint whose id is its slug; region may be absent.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteLocation(
    val slug: String,
    val name: String,
    val region: String? = null,
) {
    val id: String get() = slug
}
