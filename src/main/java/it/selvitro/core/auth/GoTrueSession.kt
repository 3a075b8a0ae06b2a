package it.selvitro.core.auth

/** In-memory view of the current session. */
data class GoTrueSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val email: String?,
)
