// Stand-in for the group rooms of the mod's backend (part of LocalBackend): a signed-in player makes
// a named group of themselves and other players, any member adds or removes members (removing
// oneself leaves; an emptied group is gone), and each player lists the groups they are in. Players
// are named by their UUID, as in SocialRoutes.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GroupRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?) {
    class Group(val id: Int, val name: String, val members: MutableSet<String>)

    // Above the ids the client's own conversations take for its lounge.
    private val nextGroup = AtomicInteger(100)
    val groups = ConcurrentHashMap<Int, Group>()

    init {
        server.createContext("/social/groups") { exchange -> exchange.use { group(it) } }
        server.createContext("/v1/social/groups") { exchange -> exchange.use { list(it) } }
    }

    private fun list(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        answer(exchange, groups.values.filter { me in it.members }.sortedBy { it.id }.joinToString(",", "[", "]", transform = ::json))
    }

    /** POST / makes a group ({"name", "members"}); PUT and DELETE /{id}/members/{player} add and remove one. */
    private fun group(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val parts = exchange.requestURI.path.removePrefix("/social/groups").trim('/').split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val members = CopyOnWriteArraySet(listOf(me) + body["members"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content })
            val made = Group(nextGroup.getAndIncrement(), body.getValue("name").jsonPrimitive.content, members)
            groups[made.id] = made
            return answer(exchange, json(made))
        }
        val group = parts[0].toIntOrNull()?.let(groups::get)
        if (group == null || parts.size != 3 || parts[1] != "members") return exchange.sendResponseHeaders(404, -1)
        if (me !in group.members) return exchange.sendResponseHeaders(403, -1)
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

    private fun json(group: Group): String =
        """{"id":${group.id},"kind":"group","name":${JsonPrimitive(group.name)},"members":${group.members.joinToString(",", "[", "]") { JsonPrimitive(it).toString() }}}"""

}
