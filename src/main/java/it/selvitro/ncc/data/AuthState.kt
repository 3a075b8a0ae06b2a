package it.selvitro.ncc.data

/**
 * There are exactly two states, so anything not LoggedIn is LoggedOut.
 */
enum class AuthState { LoggedOut, LoggedIn }
