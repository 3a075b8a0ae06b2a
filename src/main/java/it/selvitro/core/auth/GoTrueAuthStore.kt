package it.selvitro.core.auth

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.jvm.Volatile

/**
 * Holds a GoTrue session and hands out a fresh access token on demand.
 *
 * - Signs in with email+password against the `auth/v1/token` endpoint.
 * - Persists the session through [SessionStore] so it survives process death.
 * - [refreshIfNeeded] returns the current token, refreshing only when it is near expiry.
 * - Concurrent callers share ONE in-flight refresh via a [Mutex], so a burst of expired
 *   requests triggers a single network call rather than a stampede.
 * - [logout] clears the session and publishes [AuthState.LoggedOut] on `state`.
 */
public class GoTrueAuthStore(
    private val store: SessionStore,
    private val gotrueBaseUrl: String,
    /** GoTrue anon apikey header. */
    internal val anonKey: String,
    internal val client: OkHttpClient = OkHttpClient(),
    /** Public site origin used for auth redirect links. */
    private val publicSiteUrl: String = "https://site.example",
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Renew the access token this long before it really expires. */
    private val refreshLeewayMs = 60_000L

    internal val jsonMediaType = "application/json".toMediaType()

    private val _state = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    public val state: StateFlow<AuthState> = _state.asStateFlow()

    private val refreshMutex = Mutex()

    /** In-flight refresh shared by every concurrent waiter; `null` when no refresh runs. */
    private var pending: CompletableDeferred<String>? = null

    /**
     * These fields are read from callers' threads and written on the IO dispatcher, so Volatile
     * makes each write visible to every reader.
     */
    @Volatile
    private var session: GoTrueSession? = null

    @Volatile
    public var userEmail: String? = null
        private set

    /**
     * A restored session is treated as LoggedIn even when its access token has already expired.
     */
    init {
        // Restore a persisted session so the user stays logged in across restarts. The access
        // token may be stale; the first refreshIfNeeded() rotates it.
        store.read()?.let { restored ->
            session = restored
            userEmail = restored.email
            _state.value = AuthState.LoggedIn
        }
    }

    /** First name read from the current access token, or null. */
    public val firstName: String? get() = session?.accessToken?.let { firstNameFromJwt(it) }

    /** Signs in with email and password. Throws [AuthException.InvalidCredentials] on bad creds. */
    public suspend fun login(email: String, password: String) {
        val response = call(tokenUrl("password"), buildJsonObject {
            put("email", email)
            put("password", password)
        }) { r, body ->
            when (r.code) {
                in 200..299 -> decodeToken(body)
                // GoTrue answers these codes for wrong credentials, so they are reported as
                // InvalidCredentials and not as a server outage.
                400, 401, 403 -> throw AuthException.InvalidCredentials()
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }
        persist(response, email)
    }

    // --- Sign-up (email PIN) ---

    /** Starts a host signup: GoTrue emails a PIN. Throws [AuthException.SignUpRejected]
     *  with the server's message (or a generic one) when the data is rejected, and on
     *  rate limiting. */
    public suspend fun startSignUp(email: String, password: String, fullName: String): SignUpStart =
        call(url("auth/v1/signup"), buildJsonObject {
            put("email", email)
            put("password", password)
            putJsonObject("data") {
                put("full_name", fullName)
                // Registers the new account as a host.
                put("intended_role", "host")
            }
        }) { r, body ->
            when (r.code) {
                in 200..299 -> signUpStartOutcome(body)
                // GoTrue's own message is shown when the body has one; otherwise a generic text is
                // used.
                422, 400 -> throw AuthException.SignUpRejected(goTrueMessage(body) ?: "Dati non validi.")
                429 -> throw AuthException.SignUpRejected(
                    "Troppi tentativi. Riprova fra qualche minuto.",
                )
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }

    /** Verifies the emailed PIN and returns the session tokens GoTrue issues for the
     *  confirmed user; the caller stores them with [adoptSession]. */
    public suspend fun verifySignUpCode(email: String, code: String): GoTrueTokenResponse =
        call(url("auth/v1/verify"), buildJsonObject {
            put("type", "signup")
            put("email", email)
            put("token", code)
        }) { r, body ->
            when (r.code) {
                in 200..299 -> decodeToken(body)
                400, 401, 403, 422 -> throw AuthException.SignUpRejected(
                    "Codice non valido o scaduto. Controlla la mail o chiedine uno nuovo.",
                )
                429 -> throw AuthException.SignUpRejected(
                    "Troppi tentativi. Riprova fra qualche minuto.",
                )
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }

    /** Re-sends the signup PIN. */
    public suspend fun resendSignUpCode(email: String) {
        call(url("auth/v1/resend"), buildJsonObject {
            put("type", "signup")
            put("email", email)
        }) { r, _ ->
            when (r.code) {
                in 200..299 -> Unit
                429 -> throw AuthException.SignUpRejected(
                    "Aspetta un minuto prima di chiedere un nuovo codice.",
                )
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }
    }

    /** Stores a session that was already minted elsewhere (e.g. by [verifySignUpCode]). */
    public fun adoptSession(token: GoTrueTokenResponse, email: String) = persist(token, email)

    /** Raw-token overload; keeps the current email when [email] is null. */
    public fun adoptSession(
        accessToken: String,
        refreshToken: String,
        expiresIn: Long,
        email: String?,
    ) = persist(GoTrueTokenResponse(accessToken, refreshToken, expiresIn), email ?: userEmail)

    /** Sends a password-reset email; throws only on a non-2xx answer. */
    public suspend fun recoverPassword(email: String) {
        call(
            url = url("auth/v1/recover").newBuilder()
                .addQueryParameter("redirect_to", "$publicSiteUrl/it/auth/callback?type=recovery")
                .build().toString(),
            payload = buildJsonObject { put("email", email) },
        ) { r, _ ->
            when (r.code) {
                in 200..299 -> Unit
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }
    }

    /** Social sign-in leg 1 (native id-token): trades a provider identity token for a
     *  GoTrue session via `grant_type=id_token`. */
    public suspend fun signInWithIdToken(
        provider: SocialProvider,
        idToken: String,
        nonce: String?,
        email: String?,
    ) {
        val response = call(tokenUrl("id_token"), buildJsonObject {
            put("provider", provider.raw)
            put("id_token", idToken)
            // The nonce is left out of the request entirely when it is null, rather than sent as a
            // JSON null.
            if (nonce != null) put("nonce", nonce)
        }) { r, body -> socialToken(r, body, provider) }
        // When the provider gives no email, the current email is kept so the stored session still
        // has one.
        persist(response, email ?: userEmail)
    }

    /** Social sign-in leg 2 (PKCE): exchanges the one-shot `auth_code` plus the
     *  `code_verifier` for a session via `grant_type=pkce`. */
    public suspend fun exchangePkce(
        authCode: String,
        codeVerifier: String,
        provider: SocialProvider,
    ) {
        val response = call(tokenUrl("pkce"), buildJsonObject {
            put("auth_code", authCode)
            put("code_verifier", codeVerifier)
        }) { r, body -> socialToken(r, body, provider) }
        // The PKCE exchange carries no email, so the session keeps whatever email is already held,
        // possibly null.
        persist(response, userEmail)
    }

    /** Clears the local session. */
    public fun logout() {
        // Only local state is cleared here; no request is sent to GoTrue.
        session = null
        userEmail = null
        _state.value = AuthState.LoggedOut
        // The store is cleared last, after the in-memory session and the published state are
        // already reset.
        store.clear()
    }

    /** Same as [logout]. */
    public fun clear() = logout()

    /**
     * Returns a usable access token, refreshing only if the current one is near expiry.
     * Throws [AuthException.NotAuthenticated] if never signed in. Concurrent calls share one refresh.
     */
    @Throws(AuthException.NotAuthenticated::class)
    public suspend fun refreshIfNeeded(): String {
        val current = session ?: throw AuthException.NotAuthenticated()
        // A token with 60 s or less of life left counts as expired. For example, with expiresAtMs
        // = 1_000_000 and now() = 950_000 the gap is 50_000, which is at most refreshLeewayMs, so
        // it refreshes.
        return if (current.expiresAtMs - now() > refreshLeewayMs) current.accessToken
        else refresh()
    }

    /** Forces a refresh, coalescing concurrent callers onto a single in-flight refresh. */
    public suspend fun refresh(): String {
        // Claim leadership under the mutex, then do the network work outside it; every
        // concurrent caller awaits the shared deferred for the same result.
        val (owned, shared) = refreshMutex.withLock {
            val existing = pending
            if (existing != null) null to existing
            else CompletableDeferred<String>().also { pending = it }.let { it to it }
        }
        // Only the caller that created the deferred runs the network refresh; every other
        // concurrent caller gets null here and just awaits the same deferred, so a burst of
        // callers makes one request.
        if (owned != null) {
            try {
                owned.complete(performRefresh())
            } catch (t: Throwable) {
                // A failed refresh is handed to every waiter through the deferred, so all
                // concurrent callers see the same exception rather than retrying one by one.
                owned.completeExceptionally(t)
            } finally {
                // Clearing under the mutex means the next caller after this refresh starts a new
                // one instead of awaiting an already completed deferred, so a later expiry still
                // rotates the token.
                refreshMutex.withLock { pending = null }
            }
        }
        return shared.await()
    }

    private suspend fun performRefresh(): String {
        // The session is read again when the refresh actually runs, because logout may have
        // cleared it after refreshIfNeeded checked it.
        val current = session ?: throw AuthException.NotAuthenticated()
        val response = call(tokenUrl("refresh_token"), buildJsonObject {
            put("refresh_token", current.refreshToken)
        }) { r, body ->
            when (r.code) {
                in 200..299 -> decodeToken(body)
                // Refresh token revoked/expired → clear local state and force re-login.
                400, 401, 403 -> {
                    // A rejected refresh token cannot be reused, so the session is cleared and
                    // LoggedOut is published before the error reaches the waiters.
                    logout()
                    throw AuthException.SessionExpired()
                }
                else -> throw AuthException.ServerUnavailable(r.code)
            }
        }
        // A logout or a new sign-in while the request was in flight replaced the session; the
        // refreshed pair is dropped so it cannot bring the old session back.
        if (session !== current) return session?.accessToken ?: throw AuthException.NotAuthenticated()
        // GoTrue may rotate the refresh token, so the whole new pair is stored. Keeping the old
        // refresh token could make the next refresh fail.
        persist(response, userEmail)
        return response.accessToken
    }

    private fun url(path: String) = "$gotrueBaseUrl/$path".toHttpUrl()

    private fun tokenUrl(grantType: String): String =
        url("auth/v1/token").newBuilder().addQueryParameter("grant_type", grantType).build().toString()

    /** Runs a GoTrue POST on IO and hands the response and its body text to [handle]. */
    private suspend fun <T> call(
        url: Any,
        payload: JsonObject,
        handle: (Response, String) -> T,
    ): T = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url.toString())
                .header("apikey", anonKey)
                .header("Content-Type", "application/json")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            // A response without a body is passed to the handler as an empty string. The use block
            // closes the response even when the handler throws.
            client.newCall(request).execute().use { handle(it, it.body?.string().orEmpty()) }
        }

    private fun decodeToken(body: String): GoTrueTokenResponse =
        GoTrueJson.decodeFromString(GoTrueTokenResponse.serializer(), body)

    /** Maps a social token response; 400/401/403 mean the social sign-in failed, not
     *  that the user is logged out. */
    private fun socialToken(r: Response, body: String, provider: SocialProvider): GoTrueTokenResponse =
        when (r.code) {
            in 200..299 -> decodeToken(body)
            // For social sign-in these codes mean the provider's token was refused. Any existing
            // session is left untouched.
            400, 401, 403 -> throw AuthException.SocialRejected(
                goTrueMessage(body) ?: "Accesso con ${provider.label} non riuscito.",
            )
            else -> throw AuthException.ServerUnavailable(r.code)
        }

    private fun persist(token: GoTrueTokenResponse, emailHint: String?) {
        val session = GoTrueSession(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            expiresAtMs = now() + token.expiresIn * 1000L,
            email = emailHint,
        )
        // The fields and state are updated before writing to the store, so in-process callers see
        // the new token even if the store write throws.
        this.session = session
        userEmail = emailHint
        _state.value = AuthState.LoggedIn
        store.write(session)
    }

    private companion object {
        const val TOO_MANY_ATTEMPTS = "Troppi tentativi. Riprova fra qualche minuto."
    }
}

/** Classifies the JSON body of a `POST /signup` response. AlreadyRegistered is GoTrue's
 *  anti-enumeration shape: `identities: []`. A body that doesn't parse as a JSON object is
 *  treated as success. */
internal fun signUpStartOutcome(body: String): SignUpStart {
    val parsed = runCatching { GoTrueJson.parseToJsonElement(body) as? JsonObject }.getOrNull()
        ?: return SignUpStart.CodeSent
    // `identities` is read from the `user` object when present, otherwise from the top level.
    val identities = ((parsed["user"] as? JsonObject) ?: parsed)["identities"] as? JsonArray
    return if (identities != null && identities.isEmpty()) SignUpStart.AlreadyRegistered else SignUpStart.CodeSent
}
