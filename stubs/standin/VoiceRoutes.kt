// Stand-in for the party voice routes of the mod's backend (/v1/party/voice, part of LocalBackend): a party
// member gets a participant token for its party's voice room (which the EOS relay admits it with), and a party
// voice pass: an RS256 token naming the party and the member's product user id, for the party voice audience,
// signed with the backend's key, which /.well-known/jwks.json publishes for the members to check each other's.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.party.VoicePassVerifier

class VoiceRoutes(server: HttpServer, private val parties: PartyRoutes, private val accountOf: (HttpExchange) -> UUID?, private val url: () -> String) {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /** The participant tokens issued: each one's room and product user. */
    private val tokens = ConcurrentHashMap<String, Pair<String, String>>()

    init {
        server.createContext("/v1/party/voice") { exchange -> exchange.use { route(it) } }
        server.createContext("/.well-known/jwks.json") { exchange ->
            exchange.use {
                val key = keys.public as RSAPublicKey
                answer(it, """{"keys":[{"kid":"$KID","kty":"RSA","n":"${unsigned(key.modulus)}","e":"${unsigned(key.publicExponent)}"}]}""")
            }
        }
    }

    /** POST /token (the room's name, its service address and a participant token) and POST /pass. */
    private fun route(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val party = parties.partyOf(me)
        if (party == null) {
            val body = """{"error":"not_in_party","message":"not in party"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(404, body.size.toLong())
            return exchange.responseBody.write(body)
        }
        val user = productUserIdOf(me)
        when (exchange.requestURI.path.removePrefix("/v1/party/voice").trim('/')) {
            "token" -> {
                val token = UUID.randomUUID().toString()
                val room = "party-${party.id}"
                tokens[token] = room to user
                answer(exchange, """{"room_name":"$room","client_base_url":"${url()}","participant_token":"$token","issued_at":"${Instant.now()}"}""")
            }
            "pass" -> {
                val expires = Instant.now().plusSeconds(PASS_SECONDS)
                answer(exchange, """{"pass":"${pass(party.id, user, expires)}","expires_at":"$expires"}""")
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** Whether [token] was issued to [user] for [room]. */
    fun admits(room: String, user: String, token: String): Boolean = tokens[token] == (room to user)

    private fun pass(party: String, user: String, expires: Instant): String {
        val header = encoder.encodeToString("""{"alg":"RS256","kid":"$KID","typ":"JWT"}""".toByteArray())
        val claims = encoder.encodeToString(
            """{"aud":"${VoicePassVerifier.AUDIENCE}","iss":"${url()}","exp":${expires.epochSecond},"party":"$party","puid":"$user"}""".toByteArray(),
        )
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keys.private)
            update("$header.$claims".toByteArray())
        }.sign()
        return "$header.$claims.${encoder.encodeToString(signature)}"
    }

    private fun unsigned(value: BigInteger): String = encoder.encodeToString(value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())

    private companion object {
        const val KID = "voice-1"
        const val PASS_SECONDS = 600L
    }
}
