package it.selvitro.ncc.data

/**
 * There are exactly two states, so anything not LoggedIn is LoggedOut. The app's sign-in is
 * core's GoTrue store, so this is core's state.
 */
typealias AuthState = it.selvitro.core.auth.AuthState
