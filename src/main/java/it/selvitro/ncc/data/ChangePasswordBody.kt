package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Body del cambio password. */
@Serializable
data class ChangePasswordBody(val currentPassword: String, val newPassword: String)
