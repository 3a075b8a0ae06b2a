/*
 * Contract for saving, loading and erasing the stored session.
 */
package it.selvitro.core.auth

/** Persisted session tokens. */
interface SessionStore {
    fun read(): GoTrueSession?
    fun write(session: GoTrueSession)
    fun clear()
}
