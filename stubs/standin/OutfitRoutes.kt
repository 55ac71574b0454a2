// Stand-in for the outfits of the mod's backend (part of LocalBackend): each signed-in account keeps
// up to LIMIT outfits, each a skin (from its skin library), a Mojang cape, a particle colour and the
// cosmetics it wore when saved. Saving records what the account wears now; renaming, favouriting
// and re-pointing the skin or cape patch one; applying one makes it the active outfit and puts its
// cosmetics (those still owned) on the account, told to the others online; deleting the active one
// leaves none active.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OutfitRoutes(
    server: HttpServer,
    private val accountOf: (HttpExchange) -> UUID?,
    private val realtime: RealtimeServer,
    private val owns: (UUID, Int) -> Boolean,
    /** The account's skin [id] as the JSON the skin library lists, or null when it has none such. */
    private val skinOf: (UUID, Int) -> String? = { _, _ -> null },
) {
    class Outfit(
        val id: Int, var name: String, var favorite: Boolean, var skinId: Int?, var capeId: String?,
        var particleColor: Int?, var equipped: Map<String, Int>, val createdAt: String, var updatedAt: String,
        var blank: Boolean = false,
    )

    private val nextOutfit = AtomicInteger(1)
    val outfits = ConcurrentHashMap<UUID, MutableMap<Int, Outfit>>()
    val active = ConcurrentHashMap<UUID, Int>()

    init {
        server.createContext("/outfits") { exchange -> exchange.use { route(it) } }
    }

    /** GET / and POST / list and save; PATCH and DELETE /{id} change one; POST /{id}/apply wears it. */
    private fun route(exchange: HttpExchange) {
        val account = accountOf(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val own = outfits.computeIfAbsent(account) { ConcurrentHashMap() }
        val parts = exchange.requestURI.path.removePrefix("/outfits").trim('/').split('/').filter { it.isNotEmpty() }
        val method = exchange.requestMethod
        if (parts.isEmpty()) return when (method) {
            "GET" -> answer(exchange, own.values.sortedBy { it.id }.joinToString(",", """{"outfits":[""", """],"active_outfit_id":${active[account]},"limit":$LIMIT}""", transform = ::json))
            "POST" -> save(exchange, account, own)
            else -> exchange.sendResponseHeaders(405, -1)
        }
        val outfit = parts[0].toIntOrNull()?.let(own::get) ?: return exchange.sendResponseHeaders(404, -1)
        when {
            parts.size == 2 && parts[1] == "apply" && method == "POST" -> apply(exchange, account, outfit)
            parts.size > 1 -> exchange.sendResponseHeaders(404, -1)
            method == "PATCH" -> patch(exchange, account, outfit)
            method == "DELETE" -> {
                own.remove(outfit.id)
                active.remove(account, outfit.id)
                exchange.sendResponseHeaders(204, -1)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    /** Saves what the account wears now, with the skin, cape and colour the body names. */
    private fun save(exchange: HttpExchange, account: UUID, own: MutableMap<Int, Outfit>) {
        if (own.size >= LIMIT) return exchange.sendResponseHeaders(409, -1)
        val body = body(exchange)
        val skinId = body["skin_id"]?.jsonPrimitive?.intOrNull
        if (skinId != null && skinOf(account, skinId) == null) return exchange.sendResponseHeaders(400, -1)
        val now = Instant.now().toString()
        val id = nextOutfit.getAndIncrement()
        val outfit = Outfit(
            id, "Outfit ${own.size + 1}", false, skinId, body["mojang_cape_id"]?.jsonPrimitive?.contentOrNull(),
            body["particle_color"]?.jsonPrimitive?.intOrNull, realtime.equipped[account].orEmpty().toMap(), now, now,
        )
        own[id] = outfit
        active[account] = id
        answer(exchange, json(outfit))
    }

    private fun patch(exchange: HttpExchange, account: UUID, outfit: Outfit) {
        val body = body(exchange)
        body["name"]?.jsonPrimitive?.content?.trim()?.let {
            if (it.isEmpty()) return exchange.sendResponseHeaders(400, -1)
            outfit.name = it
        }
        body["favorite"]?.jsonPrimitive?.booleanOrNull?.let { outfit.favorite = it }
        if ("skin_id" in body) {
            val skinId = body["skin_id"]?.jsonPrimitive?.intOrNull
            if (skinId != null && skinOf(account, skinId) == null) return exchange.sendResponseHeaders(400, -1)
            outfit.skinId = skinId
        }
        if ("mojang_cape_id" in body) outfit.capeId = body["mojang_cape_id"]?.jsonPrimitive?.contentOrNull()
        body["blank"]?.jsonPrimitive?.booleanOrNull?.let { outfit.blank = it }
        outfit.updatedAt = Instant.now().toString()
        answer(exchange, json(outfit))
    }

    /**
     * Makes [outfit] the active one and wears its cosmetics in their slots (a blank outfit instead
     * adopts what is worn now: the answer says so); the others online are told what changed.
     */
    private fun apply(exchange: HttpExchange, account: UUID, outfit: Outfit) {
        active[account] = outfit.id
        val worn = realtime.equipped.computeIfAbsent(account) { ConcurrentHashMap() }
        val changes = mutableMapOf<String, Int?>()
        if (outfit.blank) {
            outfit.equipped = worn.toMap()
        } else {
            val kept = outfit.equipped.filter { (_, id) -> owns(account, id) }
            for (slot in worn.keys - kept.keys) changes[slot] = null
            for ((slot, id) in kept) if (worn[slot] != id) changes[slot] = id
            for ((slot, id) in changes) if (id == null) worn.remove(slot) else worn[slot] = id
            if (outfit.particleColor != null) realtime.particleColors[account] = outfit.particleColor!!
            else realtime.particleColors.remove(account)
        }
        val skin = outfit.skinId?.takeUnless { outfit.blank }?.let { skinOf(account, it) }
        answer(exchange, """{"outfit":${json(outfit)},"skin":${skin ?: "null"},"adopted":${outfit.blank}}""")
        kotlinx.coroutines.runBlocking { for ((slot, id) in changes) realtime.cosmeticEquipped(account, slot, id) }
    }

    private fun json(outfit: Outfit): String = buildString {
        append("""{"id":${outfit.id},"name":${JsonPrimitive(outfit.name)},"favorite":${outfit.favorite},""")
        append(""""skin_id":${outfit.skinId},"mojang_cape_id":${outfit.capeId?.let(::JsonPrimitive) ?: JsonNull},""")
        append(""""particle_color":${outfit.particleColor},"blank":${outfit.blank},""")
        append(""""equipped":${outfit.equipped.entries.joinToString(",", "{", "}") { (slot, id) -> "\"$slot\":$id" }},""")
        append(""""created_at":"${outfit.createdAt}","updated_at":"${outfit.updatedAt}"}""")
    }

    private fun JsonPrimitive.contentOrNull(): String? = if (this is JsonNull) null else content

    private fun body(exchange: HttpExchange): JsonObject =
        exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }


    companion object {
        const val LIMIT = 128
    }
}
