// Stand-in for the social routes of the mod's backend (part of LocalBackend): each account's
// presence status (a change told to the others over the realtime websocket), friend requests between accounts (send, accept, decline, cancel), friendships
// and blocks, with the backend's cursor paging (?limit=&cursor=); how a request ended is told to both
// players over the realtime websocket. Players are named by their UUID.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SocialRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?, private val realtime: RealtimeServer? = null) {
    class Request(val id: Int, val from: String, val to: String)

    private val statuses = ConcurrentHashMap<String, String>()
    private val nextRequest = AtomicInteger(1)
    val requests = CopyOnWriteArrayList<Request>()
    private val friends = ConcurrentHashMap<String, MutableSet<String>>()
    private val blocks = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        server.createContext("/account/status") { exchange -> exchange.use { status(it) } }
        server.createContext("/v1/social/requests") { exchange -> exchange.use { listRequests(it) } }
        server.createContext("/social/requests") { exchange -> exchange.use { request(it) } }
        server.createContext("/social/friends") { exchange -> exchange.use { unfriend(it) } }
        server.createContext("/v1/social/blocked") { exchange -> exchange.use { listBlocked(it) } }
        server.createContext("/social/blocked") { exchange -> exchange.use { block(it) } }
    }

    fun friendsOf(player: UUID): Set<String> = friends[player.toString()].orEmpty()

    /** Makes players [a] and [b] friends, as an accepted request does. */
    fun befriend(a: String, b: String) {
        friends.computeIfAbsent(a) { ConcurrentHashMap.newKeySet() } += b
        friends.computeIfAbsent(b) { ConcurrentHashMap.newKeySet() } += a
    }

    /** The status [player] chose (online until it chooses another). */
    fun statusOf(player: UUID) = statuses[player.toString()] ?: "online"

    private fun status(exchange: HttpExchange) {
        val account = accountOf(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val me = account.toString()
        if (exchange.requestMethod == "PUT") {
            statuses[me] = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject.getValue("status").jsonPrimitive.content
            kotlinx.coroutines.runBlocking { realtime?.presence(account) }
        }
        answer(exchange, """{"status":"${statuses[me] ?: "online"}"}""")
    }

    private fun listRequests(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val items = when (exchange.requestURI.path.substringAfterLast('/')) {
            "incoming" -> requests.filter { it.to == me }.map { """{"id":${it.id},"player":"${it.from}"}""" }
            "outgoing" -> requests.filter { it.from == me }.map { """{"id":${it.id},"player":"${it.to}"}""" }
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        page(exchange, items)
    }

    /** POST /{player} sends a request, POST /{id}/accept|decline answers one, DELETE /{id} cancels one. */
    private fun request(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val parts = exchange.requestURI.path.removePrefix("/social/requests/").split('/')
        if (exchange.requestMethod == "POST" && parts.size == 1) {
            val to = parts[0]
            if (to == me || me in blocks[to].orEmpty()) return exchange.sendResponseHeaders(403, -1)
            val sent = Request(nextRequest.getAndIncrement(), me, to)
            requests += sent
            return answer(exchange, """{"id":${sent.id},"player":"$to"}""")
        }
        val request = requests.firstOrNull { it.id == parts[0].toIntOrNull() } ?: return exchange.sendResponseHeaders(404, -1)
        val action = if (exchange.requestMethod == "DELETE") "cancel" else parts.getOrNull(1)
        // Only the receiver answers a request and only its sender cancels it.
        if ((action == "cancel") != (request.from == me) || (action != "cancel" && request.to != me)) return exchange.sendResponseHeaders(403, -1)
        requests.remove(request)
        if (action == "accept") befriend(request.from, request.to)
        // Both sides hear how the request ended.
        val status = when (action) { "accept" -> "accepted"; "cancel" -> "cancelled"; else -> "declined" }
        for (player in listOf(request.from, request.to)) runCatching { UUID.fromString(player) }.getOrNull()?.let { account ->
            kotlinx.coroutines.runBlocking { realtime?.send(account, Json.parseToJsonElement("""{"type":"friend_request_updated","request_id":${request.id},"status":"$status"}""").jsonObject) }
        }
        exchange.sendResponseHeaders(204, -1)
    }

    private fun unfriend(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val other = exchange.requestURI.path.removePrefix("/social/friends/")
        if (exchange.requestMethod != "DELETE") return exchange.sendResponseHeaders(405, -1)
        friends[me]?.remove(other)
        friends[other]?.remove(me)
        exchange.sendResponseHeaders(204, -1)
    }

    private fun listBlocked(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        page(exchange, blocks[me].orEmpty().sorted().map { """{"player":"$it"}""" })
    }

    /** POST blocks the player (ending a friendship and pending requests), DELETE unblocks. */
    private fun block(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val other = exchange.requestURI.path.removePrefix("/social/blocked/")
        val own = blocks.computeIfAbsent(me) { ConcurrentHashMap.newKeySet() }
        when (exchange.requestMethod) {
            "POST" -> {
                own += other
                friends[me]?.remove(other)
                friends[other]?.remove(me)
                requests.removeIf { setOf(it.from, it.to) == setOf(me, other) }
            }
            "DELETE" -> own.remove(other)
            else -> return exchange.sendResponseHeaders(405, -1)
        }
        exchange.sendResponseHeaders(204, -1)
    }

    /** One page of [items] from the offset the cursor names; the next cursor while more remain. */
    private fun page(exchange: HttpExchange, items: List<String>) {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val from = query["cursor"]?.toIntOrNull() ?: 0
        val until = minOf(items.size, from + (query["limit"]?.toIntOrNull() ?: 50))
        val next = if (until < items.size) "\"$until\"" else "null"
        answer(exchange, """{"items":${items.subList(minOf(from, until), until).joinToString(",", "[", "]")},"cursor":$next}""")
    }

}
