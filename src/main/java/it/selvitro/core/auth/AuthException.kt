package it.selvitro.core.auth

/** GoTrue/Supabase failure with a user-presentable message. */
sealed class AuthException(message: String?) : Exception(message) {
    class InvalidCredentials : AuthException("Email o password non validi.")
    /** Sign-up rejected; message is user-presentable. */
    class SignUpRejected(reason: String) : AuthException(reason)
    /** Social (OAuth) sign-in refused; message is user-presentable. */
    class SocialRejected(reason: String) : AuthException(reason)
    /** The user cancelled the social sign-in; carries no message. */
    class SocialCancelled : AuthException(null)
    /** Auth backend unavailable. Carries the HTTP status code. */
    class ServerUnavailable(val code: Int) : AuthException("Servizio di autenticazione non disponibile, riprova.")
    class SessionExpired : AuthException("Sessione scaduta, effettua di nuovo l'accesso.")
    class NotAuthenticated : AuthException("Non autenticato.")
}
