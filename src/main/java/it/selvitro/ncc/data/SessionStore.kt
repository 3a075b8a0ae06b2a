package it.selvitro.ncc.data

/**
 * Persistenza della sessione dell'app.
 */
typealias SessionStore = it.selvitro.core.auth.SessionStore

/** La sessione salvata: quella di GoTrue. */
typealias NccStoredSession = it.selvitro.core.auth.GoTrueSession
