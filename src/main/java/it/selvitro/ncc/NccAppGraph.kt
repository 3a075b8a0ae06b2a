/*
 * Holds one shared AuthStore and one NccApi for the whole app. init must run before auth or api is
 * read, or those getters throw.
 */
package it.selvitro.ncc

import android.content.Context
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.EncryptedSessionStore
import it.selvitro.ncc.data.NccApi

// --- App-scoped service locator -------------------------------------------------
object NccAppGraph {
    private var authStore: AuthStore? = null
    private var nccApi: NccApi? = null

    val auth: AuthStore
        get() = requireNotNull(authStore) { "NccAppGraph.init(context) non chiamato" }
    val api: NccApi
        get() = requireNotNull(nccApi) { "NccAppGraph.init(context) non chiamato" }

    fun init(context: android.content.Context) {
        // Repeat calls, such as when the activity is recreated, keep the existing instances.
        if (authStore != null) return // gia' inizializzato
        val storage = EncryptedSessionStore(context.applicationContext)
        val store = AuthStore(storage)
        authStore = store
        // The API is built on the same store, so both share one session.
        nccApi = NccApi(store)
    }
}
