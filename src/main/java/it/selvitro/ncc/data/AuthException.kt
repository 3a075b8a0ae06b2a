package it.selvitro.ncc.data

/** Errori del flusso di autenticazione. */
sealed class AuthException(message: String) : Exception(message) {
    /**
     * Each subclass has a fixed message to show the user; only ServerUnavailable also carries
     * data.
     */
    class NotAuthenticated : AuthException("Non autenticato.")
    class InvalidCredentials : AuthException("Email o password non validi.")
    class SessionExpired : AuthException("Sessione scaduta, effettua di nuovo l'accesso.")
    /** Servizio di autenticazione non raggiungibile; [code] è il codice di errore ricevuto. */
    class ServerUnavailable(val code: Int) : AuthException("Servizio di autenticazione non disponibile, riprova.")
}
