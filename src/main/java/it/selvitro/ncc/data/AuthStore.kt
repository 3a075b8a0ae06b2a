package it.selvitro.ncc.data

import android.content.Context
import it.selvitro.core.auth.GoTrueAuthStore

/** Sessione dell'app: il client GoTrue di core. */
typealias AuthStore = GoTrueAuthStore

/** The app's sign-in store over [storage], at [nccServer] when set. */
fun AuthStore(storage: SessionStore): AuthStore =
    GoTrueAuthStore(storage, gotrueBaseUrl = nccServer ?: "https://auth.example", anonKey = "")

/** Sessione cifrata dell'app, nel file di preferenze "ncc_session". */
fun EncryptedSessionStore(context: Context): SessionStore =
    it.selvitro.core.auth.EncryptedSessionStore(context, "ncc_session")
