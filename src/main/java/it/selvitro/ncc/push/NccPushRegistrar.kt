package it.selvitro.ncc.push

import com.google.firebase.messaging.FirebaseMessaging

import it.selvitro.ncc.data.AuthState
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.NccApi

/**
 * Fetches the current FCM token and registers it with the backend as an
 * `android` device. No-op when signed out; failures are ignored.
 */
object NccPushRegistrar {

    suspend fun registerPushIfLoggedIn(
        auth: AuthStore,
        api: NccApi,
    ) {
        if (auth.state.value != AuthState.LoggedIn) return
        runCatching {
            // A null token throws at !!, and runCatching swallows that along with Play Services
            // and network failures.
            val token = FirebaseMessaging.getInstance().token.awaitToken()!!
            api.registerPushToken(token, "android")
        }
    }
}
