package it.selvitro.ncc.data

/** Errore di una chiamata al backend; il messaggio si mostra all'utente. */
sealed class NccApiException(message: String) : Exception(message) {
    class Offline : NccApiException("Nessuna connessione. Controlla la rete e riprova.")
    class Unauthorized : NccApiException("Sessione scaduta, effettua di nuovo l'accesso.")
    class Forbidden : NccApiException("Non hai i permessi per questa operazione.")
    class NotFound : NccApiException("Elemento non trovato.")
    /** Dati rifiutati dal server; [text] è il suo messaggio. */
    class Validation(text: String) : NccApiException(text)
    class RateLimited : NccApiException("Troppe richieste. Riprova fra qualche minuto.")
    /** Risposta [code] non prevista; [payloadText] è il messaggio del server, se c'è. */
    class Server(val code: Int, val payloadText: String?) :
        NccApiException(payloadText ?: "Errore del server ($code), riprova.")
    class Decoding : NccApiException("Risposta del server non valida.")
}
