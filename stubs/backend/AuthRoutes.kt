// Stand-in for the GoTrue sign-in service (core/auth/GoTrueAuthStore) and the onboarding call of
// SignupApi: accounts from the seed, PINs kept in NccBackend.state.pendingSignups (also printed).
package stubs.backend

import it.selvitro.core.auth.GoTrueTokenResponse
import it.selvitro.ncc.data.DriverOnboardBody
import it.selvitro.ncc.data.DriverOnboardResponse
import java.util.Base64
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private fun Call.fields(): JsonObject =
    runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { fail(400, "Corpo non valido.") }

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

private fun token(t: GoTrueTokenResponse) = reply(GoTrueTokenResponse.serializer(), t)

fun NccBackend.authRoutes() {
    val s = state
    // The PIN goes to standard output and into pendingSignups, whereas GoTrue e-mails the code to
    // the address.
    fun pin() = Random.nextInt(100000, 1000000).toString().also { println("PIN di verifica: $it") }

    on("POST", "auth/v1/token") {
        val f = fields()
        when (q["grant_type"]) {
            "password" -> {
                val account = s.accounts.firstOrNull { it.email.equals(f.str("email"), true) }
                if (account?.password == null || account.password != f.str("password")) fail(400, "Invalid login credentials")
                token(s.issue(account.email))
            }
            "refresh_token" -> token(s.refresh(f.str("refresh_token").orEmpty()) ?: fail(400, "Invalid Refresh Token"))
            "id_token" -> {
                // The provider's token is JWT-shaped; its payload names the e-mail.
                val email = runCatching {
                    // Only the payload segment is decoded. GoTrue also verifies the token's
                    // signature and issuer with the provider before using the e-mail in it.
                    val payload = String(Base64.getUrlDecoder().decode(f.str("id_token")!!.split('.')[1].trimEnd('=')))
                    Json.parseToJsonElement(payload).jsonObject.str("email")!!
                }.getOrElse { fail(400, "Bad ID token") }
                if (s.accounts.none { it.email.equals(email, true) }) s.accounts += Account(email, null, email.substringBefore('@'))
                token(s.issue(email))
            }
            "pkce" -> token(s.issue(s.authCodes.remove(f.str("auth_code")) ?: fail(400, "invalid flow state, no valid flow state found")))
            else -> fail(400, "unsupported_grant_type")
        }
    }
    on("POST", "auth/v1/signup") {
        val f = fields()
        val email = f.str("email")?.takeIf { '@' in it } ?: fail(422, "Unable to validate email address: invalid format")
        val password = f.str("password")?.takeIf { it.length >= 6 } ?: fail(422, "Password should be at least 6 characters.")
        val known = s.accounts.any { it.email.equals(email, true) }
        if (!known) {
            val name = f["data"]?.jsonObject?.str("full_name") ?: email.substringBefore('@')
            s.pendingSignups[email] = Account(email, password, name) to pin()
        }
        // An address already registered answers with no identities, as GoTrue does.
        Reply(200, buildJsonObject {
            put("email", email)
            put("identities", buildJsonArray { if (!known) add(buildJsonObject { put("provider", "email") }) })
        }.toString())
    }
    on("POST", "auth/v1/verify") {
        val f = fields()
        val email = f.str("email").orEmpty()
        val (account, code) = s.pendingSignups[email] ?: fail(403, "Token has expired or is invalid")
        if (code != f.str("token")) fail(403, "Token has expired or is invalid")
        s.pendingSignups.remove(email)
        s.accounts += account
        token(s.issue(email))
    }
    on("POST", "auth/v1/resend") {
        val email = fields().str("email").orEmpty()
        s.pendingSignups[email]?.let { (a, _) -> s.pendingSignups[email] = a to pin() }
        Reply(200, "{}")
    }
    on("POST", "auth/v1/recover") {
        fields().str("email") ?: fail(422, "Email mancante.")
        Reply(200, "{}")
    }
    on("POST", "api/driver/onboard") {
        val b = read(DriverOnboardBody.serializer())
        if (!b.terms_accepted) fail(422, "Accetta i termini per continuare.")
        if ('@' !in b.account.email || b.account.password.length < 8) fail(422, "Email o password non valide.")
        if (s.accounts.any { it.email.equals(b.account.email, true) } || s.onboardings.any { it.account.email == b.account.email }) {
            fail(409, "Email già registrata.")
        }
        s.onboardings += b
        reply(DriverOnboardResponse.serializer(), DriverOnboardResponse(ok = true, approved = false, submission_id = s.newId("sub")))
    }
}
