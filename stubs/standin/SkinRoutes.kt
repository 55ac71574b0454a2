// Stand-in for the skin library of the mod's backend (part of LocalBackend): each signed-in account
// records up to LIMIT Minecraft skins by texture hash and arm model (recording one it has again
// gives that entry back, now the active one), renames, favourites or re-models one, and deletes one.
// A skin's texture is served by Mojang's texture host, [textureBase].
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SkinRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?, private val textureBase: String) {
    class Skin(val id: Int, var name: String, var model: String, val hash: String, var favorite: Boolean, val createdAt: String)

    private val nextSkin = AtomicInteger(1)
    val skins = ConcurrentHashMap<UUID, MutableMap<Int, Skin>>()
    private val active = ConcurrentHashMap<UUID, Int>()

    init {
        server.createContext("/skins") { exchange -> exchange.use { route(it) } }
    }

    /** The account's skin [id] as the library lists it, or null when it has none such. */
    fun skinOf(account: UUID, id: Int): String? = skins[account]?.get(id)?.let { json(account, it) }

    /** GET / lists, POST / records; PATCH and DELETE /{id} change one. */
    private fun route(exchange: HttpExchange) {
        val account = accountOf(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val own = skins.computeIfAbsent(account) { ConcurrentHashMap() }
        val id = exchange.requestURI.path.removePrefix("/skins").trim('/')
        if (id.isEmpty()) return when (exchange.requestMethod) {
            "GET" -> answer(exchange, own.values.sortedBy { it.id }.joinToString(",", """{"skins":[""", """],"limit":$LIMIT}""") { json(account, it) })
            "POST" -> record(exchange, account, own)
            else -> exchange.sendResponseHeaders(405, -1)
        }
        val skin = id.toIntOrNull()?.let(own::get) ?: return exchange.sendResponseHeaders(404, -1)
        when (exchange.requestMethod) {
            "PATCH" -> {
                val body = body(exchange)
                body["name"]?.jsonPrimitive?.content?.trim()?.let {
                    if (it.isEmpty()) return exchange.sendResponseHeaders(400, -1)
                    skin.name = it
                }
                body["favorite"]?.jsonPrimitive?.booleanOrNull?.let { skin.favorite = it }
                body["model"]?.jsonPrimitive?.content?.let { skin.model = it }
                answer(exchange, json(account, skin))
            }
            "DELETE" -> {
                own.remove(skin.id)
                active.remove(account, skin.id)
                exchange.sendResponseHeaders(204, -1)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    private fun record(exchange: HttpExchange, account: UUID, own: MutableMap<Int, Skin>) {
        val body = body(exchange)
        val hash = body["texture_hash"]?.jsonPrimitive?.content?.lowercase() ?: return exchange.sendResponseHeaders(400, -1)
        val skin = own.values.firstOrNull { it.hash == hash } ?: run {
            if (own.size >= LIMIT) return exchange.sendResponseHeaders(409, -1)
            val name = body["name"]?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() } ?: "Skin ${own.size + 1}"
            Skin(nextSkin.getAndIncrement(), name, body["model"]?.jsonPrimitive?.content ?: "classic", hash, false, Instant.now().toString())
                .also { own[it.id] = it }
        }
        active[account] = skin.id
        answer(exchange, json(account, skin))
    }

    private fun json(account: UUID, skin: Skin): String =
        """{"id":${skin.id},"name":${JsonPrimitive(skin.name)},"model":"${skin.model}","url":"$textureBase/texture/${skin.hash}",""" +
            """"hash":"${skin.hash}","favorite":${skin.favorite},"created_at":"${skin.createdAt}","active":${active[account] == skin.id}}"""

    private fun body(exchange: HttpExchange): JsonObject =
        exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }


    companion object {
        const val LIMIT = 128
    }
}
