// Stand-in for the Gala social service (social.example, asked by GalaSocialBridge with the Gala
// account's token), which this machine lacks: routes on LocalBackend's port, reached through the
// polyplus.gala.social.url setting. It takes the Gala accounts service's tokens (GalaAccountRoutes.playerOf:
// the game account a token's Gala account plays as) and answers from the backend's friendships (SocialRoutes):
// the account with its friends (each online or not as the realtime websocket shows them: RealtimeServer.shownStatus),
// and direct messages between two friends (the inbox, a conversation, sending).
// Players are named by their UUID.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GalaSocialRoutes(server: HttpServer, private val friendsOf: (UUID) -> Set<String>, private val statusOf: (UUID) -> String, private val playerOf: (String?) -> UUID?) {
    /** Each conversation's messages ({"text", "senderName", "ts"}), by its two players. */
    private val conversations = ConcurrentHashMap<Set<String>, MutableList<JsonObject>>()

    init {
        server.createContext("/api/account") { exchange -> exchange.use { route(it) } }
    }

    /** GET /me, GET /dm/inbox, GET /dm/{player}, POST /dm/send {"peerUsername", "text"}. */
    private fun route(exchange: HttpExchange) {
        val account = playerOf(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ?: return exchange.sendResponseHeaders(401, -1)
        val me = account.toString()
        val friends = friendsOf(account)
        when (val path = exchange.requestURI.path.removePrefix("/api/account").trim('/')) {
            "me" -> answer(exchange, obj("account" to obj("id" to JsonPrimitive(me), "friends" to JsonArray(friends.sorted().map { obj("player" to JsonPrimitive(it), "online" to JsonPrimitive(statusOf(UUID.fromString(it)) != "offline")) }))).toString())
            "dm/inbox" -> answer(exchange, obj("threads" to JsonArray(conversations.filterKeys { me in it }.map { (players, messages) ->
                obj("peerUsername" to JsonPrimitive(players.first { it != me }), "lastMessage" to messages.last())
            })).toString())
            "dm/send" -> {
                if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val peer = body.getValue("peerUsername").jsonPrimitive.content
                if (peer !in friends) return exchange.sendResponseHeaders(403, -1)
                val message = obj("text" to body.getValue("text"), "senderName" to JsonPrimitive(me), "ts" to JsonPrimitive(System.currentTimeMillis()))
                conversations.computeIfAbsent(setOf(me, peer)) { CopyOnWriteArrayList() } += message
                answer(exchange, obj("message" to message).toString())
            }
            else -> {
                val peer = path.removePrefix("dm/").takeIf { path.startsWith("dm/") && it in friends } ?: return exchange.sendResponseHeaders(404, -1)
                answer(exchange, obj("messages" to JsonArray(conversations[setOf(me, peer)].orEmpty())).toString())
            }
        }
    }

    private fun obj(vararg entries: Pair<String, kotlinx.serialization.json.JsonElement>) = JsonObject(mapOf(*entries))
}
