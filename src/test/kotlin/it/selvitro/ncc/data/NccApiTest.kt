package it.selvitro.ncc.data

import com.google.android.gms.maps.model.LatLng
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.maps.computeRoute
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.NccBackend

/** NccApi, AuthStore, SignupApi and the routes call against the stand-in backend, joined as NccAppGraph joins them. */
@RunWith(RobolectricTestRunner::class)
class NccApiTest {
    /**
     * All four are rebuilt in start for every test; storage is the one session store shared by
     * every AuthStore a test creates.
     */
    private lateinit var backend: NccBackend
    private lateinit var storage: SessionStore
    private lateinit var auth: AuthStore
    private lateinit var api: NccApi

    @Before
    fun start() {
        backend = NccBackend.start()
        // ncc.server is set here and cleared in stop, so no test sees the backend of another.
        System.setProperty("ncc.server", backend.baseUrl)
        storage = EncryptedSessionStore(RuntimeEnvironment.getApplication())
        auth = AuthStore(storage)
        api = NccApi(auth)
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("ncc.server")
    }

    /**
     * These are the seeded operator's credentials; the tests depend on this pair being accepted.
     */
    private fun login(): Unit = runBlocking { auth.login("operatore@ncc.test", "Ncc2026!") }

    /**
     * reified lets the is-check name E at runtime; a block that does not throw yields null and
     * fails the assertion with "got null".
     */
    private inline fun <reified E : Throwable> fails(noinline block: suspend () -> Unit): E =
        runCatching { runBlocking { block() } }.exceptionOrNull().let {
            assertTrue("expected ${E::class.simpleName}, got $it", it is E); it as E
        }

    /** A port nothing listens on. */
    private fun closedUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test
    fun signsInOnlyWithTheRightPassword(): Unit = runBlocking {
        // With no session yet, the first call is rejected as Unauthorized.
        fails<NccApiException.Unauthorized> { api.home() }
        val e = fails<it.selvitro.core.auth.AuthException.InvalidCredentials> { auth.login("operatore@ncc.test", "sbagliata") }
        assertEquals("Email o password non validi.", e.message)
        // A failed login leaves the state LoggedOut.
        assertEquals(AuthState.LoggedOut, auth.state.value)
        login()
        assertEquals(AuthState.LoggedIn, auth.state.value)
        assertEquals("Esposito NCC", api.home().operatorName)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetriedOnce(): Unit = runBlocking {
        login()
        val first = storage.read()!!.accessToken
        // After expiry, home still succeeds and the stored token changes, so the 401 led to a
        // refresh and one retry.
        backend.state.expireAccessTokens()
        assertEquals("Esposito NCC", api.home().operatorName)
        assertNotEquals(first, storage.read()!!.accessToken)
        // A server that keeps answering 401 gets one retry, then Unauthorized.
        fixed(401, "") { fails<NccApiException.Unauthorized> { NccApi(auth, it).home() } }
    }

    @Test
    fun tokenNearExpiryIsRenewedAndARotatedRefreshTokenLogsOut(): Unit = runBlocking {
        // A 30-second lifetime counts as near expiry, so api.home() renews the token before the
        // server can refuse it.
        backend.accessTtlSeconds = 30
        login()
        val other = AuthStore(storage) // a second holder of the same stored session
        val first = storage.read()!!.accessToken
        api.home()
        assertNotEquals(first, storage.read()!!.accessToken)
        // other was built before the rotation; its call ends Unauthorized and it logs itself out.
        fails<NccApiException.Unauthorized> { NccApi(other).home() }
        assertEquals(AuthState.LoggedOut, other.state.value)
    }

    @Test
    fun aLogoutWhileATokenRefreshRunsStays(): Unit = runBlocking {
        // lateinit lets the interceptor refer to holder before holder exists.
        lateinit var holder: AuthStore
        // The user logs out while the refresh request is on the wire.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if ("refresh_token" in chain.request().url.toString()) holder.logout() }
        }.build()
        holder = AuthStore(storage, backend.baseUrl, "", client)
        holder.login("operatore@ncc.test", "Ncc2026!")
        // The refresh answer arrives after the logout, so it fails as NotAuthenticated and is not
        // written back: the storage stays empty.
        fails<it.selvitro.core.auth.AuthException.NotAuthenticated> { holder.refresh() }
        assertEquals(AuthState.LoggedOut, holder.state.value)
        assertNull(storage.read())
    }

    @Test
    fun errorsMapToTheirExceptions(): Unit = runBlocking {
        login()
        fails<NccApiException.NotFound> { api.setServiceStatus("nessuno", "on_the_way") }
        // The Validation message comes from the backend's answer about the unknown vehicle.
        assertEquals("Veicolo sconosciuto.", fails<NccApiException.Validation> { api.assignService("s-101", "veh-x", null) }.message)
        // With an empty 422 body the generic message is used.
        fixed(422, "") { assertEquals("Dati non validi.", fails<NccApiException.Validation> { NccApi(auth, it).home() }.message) }
        fixed(403, "") { fails<NccApiException.Forbidden> { NccApi(auth, it).home() } }
        fixed(429, "{}") { fails<NccApiException.RateLimited> { NccApi(auth, it).home() } }
        // The message field of a JSON body becomes the exception message, and the HTTP code is
        // kept.
        fixed(503, """{"error":"x","message":"Manutenzione"}""") {
            val e = fails<NccApiException.Server> { NccApi(auth, it).home() }
            assertEquals(503 to "Manutenzione", e.code to e.message)
        }
        // A body that is not JSON falls back to a text that includes the status code.
        fixed(500, "<html>") { assertEquals("Errore del server (500), riprova.", fails<NccApiException.Server> { NccApi(auth, it).home() }.message) }
        // A 200 answer with an unreadable body maps to Decoding, not Server.
        fixed(200, "<html>") { fails<NccApiException.Decoding> { NccApi(auth, it).home() } }
        // A refused connection maps to Offline.
        fails<NccApiException.Offline> { NccApi(auth, closedUrl()).home() }
    }

    @Test
    fun onboardingIsSubmittedOnceThenRejected(): Unit = runBlocking {
        val body = DriverOnboardBody(
            DriverOnboardBody.Account("Anna", "Bruno", "anna@ncc.test", "+39333111222", "Password1"),
            DriverOnboardBody.Company("Bruno NCC", "IT09876543210", "Via Roma 1", "80067", "Sorrento", "NA"),
            terms_accepted = true, vehicle_types = listOf("sedan"),
        )
        // The first submission succeeds but is not yet approved, and it carries a submission id.
        val r = SignupApi().driverOnboard(body)
        assertEquals(true to false, r.ok to r.approved)
        assertTrue(!r.submission_id.isNullOrEmpty())
        // Sending the same email again is refused with 409 and the backend's message.
        val e = fails<NccApiException.Server> { SignupApi().driverOnboard(body) }
        assertEquals(409 to "Email già registrata.", e.code to e.message)
        fixed(429, """{"error":"x"}""") { fails<NccApiException.RateLimited> { SignupApi(it).driverOnboard(body) } }
        fails<NccApiException.Offline> { SignupApi(closedUrl()).driverOnboard(body) }
    }

    @Test
    fun routeIsComputedBetweenTheTwoPoints(): Unit = runBlocking {
        val (from, to) = LatLng(40.63, 14.60) to LatLng(40.85, 14.27)
        val route = computeRoute(from, to, "chiave")!!
        // The tolerance is the sum of the absolute latitude and longitude differences, under 2e-5
        // degrees.
        fun near(a: LatLng, b: LatLng) = assertTrue(Math.abs(a.latitude - b.latitude) + Math.abs(a.longitude - b.longitude) < 2e-5)
        near(from, route.polyline.first())
        near(to, route.polyline.last())
        near(to, route.steps.last().end)
        // The distance between these two points is expected to fall between 35 and 40 km.
        assertTrue(route.distanceMeters in 35_000..40_000 && route.durationSeconds > 0 && route.firstInstruction != null)
        // A blank key returns null, as does an unreachable server (next two lines).
        assertNull(computeRoute(from, to, " "))
        System.setProperty("ncc.server", closedUrl())
        assertNull(computeRoute(from, to, "chiave"))
    }

    /** Runs [block] with the URL of a server answering every call with [code] and [body]. */
    private fun fixed(code: Int, body: String, block: (String) -> Unit) {
        // Port 0 takes any free port, and the "/" context answers every path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer to send no body; otherwise the exact byte count is
            // declared.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // finally stops the server even when an assertion inside block fails.
        try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }
}
