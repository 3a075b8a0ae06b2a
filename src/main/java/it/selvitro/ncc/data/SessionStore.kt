package it.selvitro.ncc.data

/**
 * Persistenza della sessione dell'app.
 */
interface SessionStore {
    /**
     * Returns null when no session has been written or after clear().
     */
    fun read(): NccStoredSession?
    fun write(session: NccStoredSession)
    fun clear()
}
