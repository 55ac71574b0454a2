// Stand-in for the timed-events routes of the mod's backend (part of LocalBackend): the events an
// operator (or a test) adds, each with dated slots and their rewards; GET /v1/events lists them with
// each slot's state for the signed-in account, POST /v1/events/{id}/claim/{slot} claims an open slot
// once (400 before it opens, 410 after it closes, 409 when claimed already).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EventsRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?) {
    class Reward(val type: String, val cosmeticId: Int? = null, val name: String? = null)
    class Slot(val slot: String, val opensAt: Instant, val closesAt: Instant, val reward: Reward)
    class Event(val id: Int, val name: String, val startsAt: Instant, val endsAt: Instant, val slots: List<Slot>)

    val events = CopyOnWriteArrayList<Event>()

    /** Each account's claimed slots, as "eventId/slot". */
    private val claimed = ConcurrentHashMap<UUID, MutableSet<String>>()

    init {
        server.createContext("/v1/events") { exchange -> exchange.use { handle(it) } }
    }

    private fun handle(exchange: HttpExchange) {
        val account = accountOf(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val own = claimed.computeIfAbsent(account) { ConcurrentHashMap.newKeySet() }
        val path = exchange.requestURI.rawPath.removePrefix("/v1/events").trim('/').split('/')
        if (exchange.requestMethod == "GET" && path == listOf("")) {
            return answer(exchange, events.joinToString(",", "[", "]") { event -> eventJson(event, own) })
        }
        if (exchange.requestMethod != "POST" || path.size != 3 || path[1] != "claim") return exchange.sendResponseHeaders(404, -1)
        val event = events.firstOrNull { it.id == path[0].toIntOrNull() } ?: return exchange.sendResponseHeaders(404, -1)
        val slot = event.slots.firstOrNull { it.slot == URLDecoder.decode(path[2], Charsets.UTF_8) } ?: return exchange.sendResponseHeaders(404, -1)
        val now = Instant.now()
        val code = when {
            now.isBefore(slot.opensAt) -> 400
            !now.isBefore(slot.closesAt) -> 410
            !own.add("${event.id}/${slot.slot}") -> 409
            else -> return answer(exchange, grantJson(slot.reward))
        }
        exchange.sendResponseHeaders(code, -1)
    }

    private fun eventJson(event: Event, own: Set<String>): String {
        val now = Instant.now()
        val slots = event.slots.joinToString(",", "[", "]") { slot ->
            val mine = "${event.id}/${slot.slot}" in own
            val status = when {
                mine -> "claimed"
                now.isBefore(slot.opensAt) -> "upcoming"
                now.isBefore(slot.closesAt) -> "claimable"
                else -> "missed"
            }
            val reward = """{"type":"${slot.reward.type}","cosmetic_id":${slot.reward.cosmeticId},"name":${slot.reward.name?.let { "\"$it\"" }}}"""
            """{"slot":"${slot.slot}","opens_at":"${slot.opensAt}","closes_at":"${slot.closesAt}","status":"$status","reward":$reward""" +
                (if (mine) ""","granted":${grantJson(slot.reward)}}""" else "}")
        }
        return """{"id":${event.id},"name":"${event.name}","starts_at":"${event.startsAt}","ends_at":"${event.endsAt}","slots":$slots}"""
    }

    private fun grantJson(reward: Reward) =
        """{"type":"${reward.type}","cosmetic_ids":${listOfNotNull(reward.cosmeticId)},"name":${reward.name?.let { "\"$it\"" }}}"""

}
