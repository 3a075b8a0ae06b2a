/*
 * Serializable step record: a phase string, optional due, expected and done time strings, and a
 * done flag defaulting to false.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RideLiveStep(
    val phase: String,
    val dueAt: String? = null,
    val expectedAt: String? = null,
    val done: Boolean = false,
    val doneAt: String? = null,
)
