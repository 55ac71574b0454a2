// Stand-in for the hosted-world session routes of the mod's backend (/v1/sessions, part of
// LocalBackend): a host invites a player into its session (kept as a pending invite, and told to the
// player over the realtime websocket as session_invite_received), and each player lists the invites
// it has received and may decline one, which it then lists no more. Players are named by their UUID.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.melmevik.polyplus.client.network.http.responses.SessionInvite

class SessionsRoutes(server: HttpServer, private val realtime: RealtimeServer, private val accountOf: (HttpExchange) -> UUID?) {
    private val json = Json { encodeDefaults = true }
    private val nextInvite = AtomicInteger(1)

    /** Every invite, with the player it is for. */
    val invites = CopyOnWriteArrayList<Pair<String, SessionInvite>>()

    init {
        server.createContext("/v1/sessions") { exchange -> exchange.use { route(it) } }
    }

    /** GET /invites/incoming lists the caller's invites; POST /invites/{id}/decline drops one of them; POST /{session}/invites/{player} invites a player. */
    private fun route(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val path = exchange.requestURI.path.removePrefix("/v1/sessions").trim('/').split('/')
        when {
            path == listOf("invites", "incoming") && exchange.requestMethod == "GET" ->
                answer(exchange, json.encodeToString(ListSerializer(SessionInvite.serializer()), invites.filter { it.first == me }.map { it.second }))
            path.size == 3 && path[0] == "invites" && path[2] == "decline" && exchange.requestMethod == "POST" ->
                exchange.sendResponseHeaders(if (invites.removeIf { it.first == me && it.second.id.toString() == path[1] }) 204 else 404, -1)
            path.size == 3 && path[1] == "invites" && exchange.requestMethod == "POST" ->
                answer(exchange, json.encodeToString(SessionInvite.serializer(), invite(path[0], me, path[2])))
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** [sender] invites [player] into [session]; the player is told. */
    fun invite(session: String, sender: String, player: String): SessionInvite {
        val invite = SessionInvite(nextInvite.getAndIncrement(), session, sender = sender)
        invites += player to invite
        runCatching { UUID.fromString(player) }.getOrNull()?.let { account ->
            runBlocking { realtime.send(account, buildJsonObject { put("type", "session_invite_received"); put("invite_id", invite.id); put("session_id", invite.sessionId) }) }
        }
        return invite
    }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
