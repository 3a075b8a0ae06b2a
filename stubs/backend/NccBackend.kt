// Stands in for the app's own servers, which can't be had here: the driver-app backend (NccApi,
// SignupApi), the GoTrue sign-in service (core/auth) and the routes service (core/maps). One small
// HTTP server on the JDK's com.sun.net.httpserver, state in memory, seeded from stubs/backend/seed.json.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson
import it.selvitro.ncc.data.OkIdResponse
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An error answered as `{"error": text}` with [code]. */
class HttpError(val code: Int, text: String) : Exception(text)

class Reply(val code: Int, val text: String, val type: String = "application/json", val bytes: ByteArray? = null)

/** One request: [p] holds the path segments matched by `*`, [q] the query. */
class Call(val method: String, val p: List<String>, val q: Map<String, String>, val body: String, val header: (String) -> String?) {
    /** The signed-in email, on calls that need a Bearer token. */
    var user = ""

    fun <T> read(s: KSerializer<T>): T =
        runCatching { bkJson.decodeFromString(s, body) }.getOrElse { throw HttpError(422, "Dati non validi.") }
}

fun <T> reply(s: KSerializer<T>, v: T, code: Int = 200) = Reply(code, bkJson.encodeToString(s, v))
fun done(ok: Boolean = true) = reply(OkResponse.serializer(), OkResponse(ok))
fun okId(id: String) = reply(OkIdResponse.serializer(), OkIdResponse(true, id))
fun fail(code: Int, text: String): Nothing = throw HttpError(code, text)

class NccBackend private constructor(val state: BackendState) {
    private class Route(val method: String, val parts: List<String>, val h: Call.() -> Reply)
    private val routes = mutableListOf<Route>()
    private lateinit var server: HttpServer

    /** Access tokens live this long; short values make the refresh and 401 paths run. */
    var accessTtlSeconds: Long = 3600
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun on(method: String, pattern: String, h: Call.() -> Reply) {
        routes += Route(method, pattern.split('/'), h)
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.trim('/')
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").let { s -> s[0] to s[1] }
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val segs = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
            val matches = routes.filter { r ->
                r.parts.size == segs.size && r.parts.indices.all { r.parts[it] == "*" || r.parts[it] == segs[it] }
            }
            val route = matches.firstOrNull { it.method == ex.requestMethod }
                ?: fail(if (matches.isEmpty()) 404 else 405, "Risorsa non trovata.")
            val params = route.parts.indices.filter { route.parts[it] == "*" }.map { segs[it] }
            val call = Call(ex.requestMethod, params, q, body) { ex.requestHeaders.getFirst(it) }
            synchronized(state) {
                if (needsBearer(path)) call.user = state.checkBearer(call.header("Authorization"))
                route.h(call)
            }
        } catch (e: HttpError) {
            Reply(e.code, buildJsonObject { put("error", e.message) }.toString())
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", "Errore interno: ${e.message}") }.toString())
        }
        val bytes = reply.bytes ?: reply.text.toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun needsBearer(path: String) =
        listOf("api/driver-app/", "api/driver/push-token", "api/flights/", "api/trains/").any { path.startsWith(it) }

    companion object {
        /** Starts on 127.0.0.1 ([port] 0 = any free one), seeded from [seed]. */
        fun start(port: Int = 0, seed: File = File(System.getProperty("ncc.backend.seed") ?: "stubs/backend/seed.json")): NccBackend {
            val backend = NccBackend(BackendState.load(seed.readText()))
            backend.state.backend = backend
            backend.authRoutes()
            backend.driverAppRoutes()
            backend.marketRoutes()
            backend.officeRoutes()
            backend.geoRoutes()
            backend.server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { ex -> ex.use { backend.handle(it) } }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "ncc-backend").apply { isDaemon = true } }
                start()
            }
            return backend
        }

        /** `main [port]`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.toIntOrNull() ?: 8787)
            val account = backend.state.accounts.first()
            println("Backend NCC su ${backend.baseUrl} · accesso ${account.email} / ${account.password}")
            Thread.currentThread().join()
        }
    }
}
