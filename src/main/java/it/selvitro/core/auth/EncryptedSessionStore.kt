/*
 * Persists a GoTrueSession as four encrypted preference entries in a file named by the caller.
 * Reading it back yields a session only when both tokens are stored.
 */
package it.selvitro.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Android [SessionStore]: session tokens encrypted at rest via EncryptedSharedPreferences (AES-256-GCM). */
class EncryptedSessionStore(context: Context, prefsName: String) : SessionStore {

    private companion object {
        const val KEY_ACCESS = "accessToken"
        const val KEY_REFRESH = "refreshToken"
        const val KEY_EXPIRES = "expiresAtMs"
        const val KEY_EMAIL = "email"
    }

    /**
     * Keys use deterministic AES-256-SIV so the same name always finds its entry; values use
     * AES-256-GCM.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            prefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun read(): GoTrueSession? {
        // If either token is missing there is no usable session, so this returns null.
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        // Expiry falls back to 0 and email to null when those entries are absent.
        return GoTrueSession(access, refresh, prefs.getLong(KEY_EXPIRES, 0L), prefs.getString(KEY_EMAIL, null))
    }

    override fun write(session: GoTrueSession) {
        // All four fields are applied in one edit, and a null email removes that key.
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putLong(KEY_EXPIRES, session.expiresAtMs)
            .putString(KEY_EMAIL, session.email)
            .apply()
    }

    override fun clear() {
        // Wipes every entry in this preferences file, not just the four session keys.
        prefs.edit().clear().apply()
    }
}
