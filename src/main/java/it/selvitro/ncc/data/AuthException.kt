package it.selvitro.ncc.data

/** Errori del flusso di autenticazione: quelli del client GoTrue di core, con i loro messaggi. */
typealias AuthException = it.selvitro.core.auth.AuthException
