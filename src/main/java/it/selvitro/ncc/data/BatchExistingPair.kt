/*
 * Serializable value holding two slugs, one labelled from and one labelled to.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class BatchExistingPair(val fromSlug: String, val toSlug: String)
