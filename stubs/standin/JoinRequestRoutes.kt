// Stand-in for the hosted-world join requests of the mod's backend (/v1/party/sessions/{session}/join-requests and
// /v1/party/join-requests/{id}/allow|deny, part of LocalBackend): a world is hosted as its host's product user, so a
// session's host is the member of the player's party with that product user id. A member asks to join it, which the
// host is told (hosted_join_requested) and so is the member (hosted_join_request_sent), for a minute; the host's allow
// invites the member into the session (SessionsRoutes), and the answer, allowed with that invite or denied, is told
// to the member (hosted_join_resolved). Players are named by their UUID.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.melmevik.polyplus.client.network.http.responses.ApiErrorBody
import org.melmevik.polyplus.client.network.http.responses.HostedJoinRequest

class JoinRequestRoutes(
    server: HttpServer,
    private val realtime: RealtimeServer,
    private val parties: PartyRoutes,
    private val sessions: SessionsRoutes,
    private val accountOf: (HttpExchange) -> UUID?,
) {
    /** The open requests, by id. */
    val requests = ConcurrentHashMap<String, HostedJoinRequest>()

    init {
        server.createContext("/v1/party/sessions/") { exchange -> exchange.use { ask(it) } }
        server.createContext("/v1/party/join-requests/") { exchange -> exchange.use { resolve(it) } }
    }

    /** POST /{session}/join-requests: asks the session's host to let the caller in; a minute to answer. */
    private fun ask(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val path = exchange.requestURI.path.removePrefix("/v1/party/sessions/").trim('/').split('/')
        if (exchange.requestMethod != "POST" || path.size != 2 || path[1] != "join-requests") return refuse(exchange, 404, "not_found")
        val session = path[0]
        val host = parties.partyOf(me)?.members?.firstOrNull { it.eosProductUserId == session && it.player != me }?.player
            ?: return refuse(exchange, 404, "session_not_found")
        requests.values.removeIf { Instant.parse(it.expiresAt).isBefore(Instant.now()) }
        if (requests.values.any { it.sessionId == session && it.player == me }) return refuse(exchange, 409, "join_request_pending")
        val request = HostedJoinRequest(UUID.randomUUID().toString(), session, host, me, Instant.now().plusSeconds(60).toString())
        requests[request.id] = request
        tell(host, "hosted_join_requested") { put("request_id", request.id); put("session_id", session); put("player", me); put("expires_at", request.expiresAt) }
        tell(me, "hosted_join_request_sent") { put("request_id", request.id); put("session_id", session); put("expires_at", request.expiresAt) }
        answer(exchange, Json.encodeToString(HostedJoinRequest.serializer(), request))
    }

    /** POST /{id}/allow or /{id}/deny, by the host: the player is invited into the session, or not, and told. */
    private fun resolve(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val path = exchange.requestURI.path.removePrefix("/v1/party/join-requests/").trim('/').split('/')
        val allow = path.getOrNull(1) == "allow"
        if (exchange.requestMethod != "POST" || path.size != 2 || !allow && path[1] != "deny") return refuse(exchange, 404, "not_found")
        val request = requests[path[0]] ?: return refuse(exchange, 404, "join_request_not_found")
        if (request.host != me) return refuse(exchange, 403, "not_host")
        requests.remove(request.id)
        val invite = if (allow) sessions.invite(request.sessionId, me, request.player) else null
        tell(request.player, "hosted_join_resolved") {
            put("request_id", request.id)
            put("session_id", request.sessionId)
            put("result", if (allow) "allowed" else "denied")
            invite?.let { put("invite_id", it.id) }
        }
        exchange.sendResponseHeaders(204, -1)
    }

    private fun tell(player: String, type: String, body: JsonObjectBuilder.() -> Unit) {
        val account = runCatching { UUID.fromString(player) }.getOrNull() ?: return
        runBlocking { realtime.send(account, buildJsonObject { put("type", type); body() }) }
    }

    private fun refuse(exchange: HttpExchange, status: Int, code: String) {
        val body = Json.encodeToString(ApiErrorBody.serializer(), ApiErrorBody(code, code.replace('_', ' '))).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
