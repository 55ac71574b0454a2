// Stand-in for the group rooms of the mod's backend (part of LocalBackend): a signed-in player makes
// a named group of themselves and other players, any member adds or removes members (removing
// oneself leaves; an emptied group is gone), and each player lists the groups they are in, unread
// while a message came in past their read mark. Members post messages (a repeated Idempotency-Key is
// the one message; sent as the account the x-polyplus-act-as header names when the member was let
// chat as it, ChatIdentityRoutes.actingAs), read them and set their read mark. Players are named by
// their UUID, as in SocialRoutes.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class GroupRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?, private val actingAs: (HttpExchange, String) -> String?) {
    class Group(val id: Int, val name: String, val members: MutableSet<String>) {
        val messages = CopyOnWriteArrayList<String>()
        val readMarks = ConcurrentHashMap<String, Long>()
        val sent = ConcurrentHashMap<String, String>()
    }

    // Above the ids the client's own conversations take for its lounge.
    private val nextGroup = AtomicInteger(100)
    private val nextMessage = AtomicLong(1)
    val groups = ConcurrentHashMap<Int, Group>()

    init {
        server.createContext("/social/groups") { exchange -> exchange.use { group(it) } }
        server.createContext("/v1/social/groups") { exchange -> exchange.use { list(it) } }
    }

    private fun list(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        answer(exchange, groups.values.filter { me in it.members }.sortedBy { it.id }.joinToString(",", "[", "]") { json(it, me) })
    }

    /**
     * POST / makes a group ({"name", "members"}); PUT and DELETE /{id}/members/{player} add and remove one;
     * GET and POST /{id}/messages read and post ({"content"}); POST /{id}/read sets the read mark ({"message_id"}).
     */
    private fun group(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val parts = exchange.requestURI.path.removePrefix("/social/groups").trim('/').split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val members = CopyOnWriteArraySet(listOf(me) + body["members"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content })
            val made = Group(nextGroup.getAndIncrement(), body.getValue("name").jsonPrimitive.content, members)
            groups[made.id] = made
            return answer(exchange, json(made, me))
        }
        val group = parts[0].toIntOrNull()?.let(groups::get) ?: return exchange.sendResponseHeaders(404, -1)
        if (me !in group.members) return exchange.sendResponseHeaders(403, -1)
        if (parts.size == 2 && parts[1] == "messages") return messages(exchange, group, me)
        if (parts.size == 2 && parts[1] == "read" && exchange.requestMethod == "POST") {
            val id = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject.getValue("message_id").jsonPrimitive.long
            group.readMarks.merge(me, id) { a, b -> maxOf(a, b) }
            return exchange.sendResponseHeaders(204, -1)
        }
        if (parts.size != 3 || parts[1] != "members") return exchange.sendResponseHeaders(404, -1)
        when (exchange.requestMethod) {
            "PUT" -> group.members += parts[2]
            "DELETE" -> {
                group.members -= parts[2]
                if (group.members.isEmpty()) groups.remove(group.id)
            }
            else -> return exchange.sendResponseHeaders(405, -1)
        }
        exchange.sendResponseHeaders(204, -1)
    }

    private fun messages(exchange: HttpExchange, group: Group, me: String) {
        if (exchange.requestMethod == "GET") return answer(exchange, group.messages.joinToString(",", "[", "]"))
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val sender = actingAs(exchange, me) ?: return exchange.sendResponseHeaders(403, -1)
        val content = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject.getValue("content").jsonPrimitive.content
        val key = exchange.requestHeaders.getFirst("Idempotency-Key") ?: UUID.randomUUID().toString()
        answer(exchange, group.sent.computeIfAbsent(key) {
            """{"id":${nextMessage.getAndIncrement()},"sender":"$sender","content":${JsonPrimitive(content)},"sent_at":"${Instant.now()}"}"""
                .also { group.messages += it }
        })
    }

    /** The newest message id of [group], 0 when it has none. */
    private fun newest(group: Group): Long =
        group.messages.maxOfOrNull { Json.parseToJsonElement(it).jsonObject.getValue("id").jsonPrimitive.long } ?: 0L

    private fun json(group: Group, reader: String): String =
        """{"id":${group.id},"kind":"group","name":${JsonPrimitive(group.name)},"members":${group.members.joinToString(",", "[", "]") { JsonPrimitive(it).toString() }},"unread":${newest(group) > (group.readMarks[reader] ?: 0L)}}"""

}
