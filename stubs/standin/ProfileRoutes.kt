// Stand-in for Mojang's profile service (api.minecraftservices.com /minecraft/profile), which this
// machine lacks; it runs on the SessionServer stand-in's port, and the client reaches it through
// the `polyplus.minecraftservices.url` setting. An account, known by its access token, reads its
// profile (id, name, the skin it wears and the capes it owns, the worn one ACTIVE), wears one of its
// own capes or none, and uploads a skin (a PNG, served from then on at /texture/<its SHA-256>).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProfileRoutes(
    server: HttpServer,
    private val baseUrl: () -> String,
    private val accountOf: (String?) -> Pair<String, String>?,
) {
    class Cape(val id: String, val alias: String, val url: String)

    /** The skin each account wears: its texture's hash and its arm model (classic or slim). */
    val skins = ConcurrentHashMap<String, Pair<String, String>>()
    private val textures = ConcurrentHashMap<String, ByteArray>()

    /** The capes each account (by its undashed id) owns, and the one it wears. */
    val capes = ConcurrentHashMap<String, MutableList<Cape>>()
    val activeCape = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/minecraft/profile") { exchange -> exchange.use { route(it) } }
        server.createContext("/texture/") { exchange ->
            exchange.use {
                val png = textures[it.requestURI.path.substringAfterLast('/')] ?: return@use it.sendResponseHeaders(404, -1)
                it.sendResponseHeaders(200, png.size.toLong())
                it.responseBody.write(png)
            }
        }
    }

    /** Gives the account [id] (undashed) a cape to wear. */
    fun grantCape(id: String, cape: Cape) {
        capes.computeIfAbsent(id) { CopyOnWriteArrayList() } += cape
    }

    private fun route(exchange: HttpExchange) {
        val (id, name) = accountOf(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ?: return exchange.sendResponseHeaders(401, -1)
        when (exchange.requestURI.path.removePrefix("/minecraft/profile").trimEnd('/') to exchange.requestMethod) {
            "" to "GET" -> Unit
            "/capes/active" to "PUT" -> {
                val cape = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["capeId"]?.jsonPrimitive?.content
                if (capes[id].orEmpty().none { it.id == cape }) {
                    return answer(exchange, 400, """{"errorMessage":"profile does not own cape"}""")
                }
                activeCape[id] = cape!!
            }
            "/capes/active" to "DELETE" -> activeCape.remove(id)
            "/skins" to "POST" -> {
                val parts = formParts(exchange)
                val png = parts["file"] ?: return exchange.sendResponseHeaders(400, -1)
                val hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(png))
                textures[hash] = png
                skins[id] = hash to (parts["variant"]?.decodeToString()?.lowercase() ?: "classic")
            }
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        answer(exchange, 200, profile(id, name))
    }

    private fun profile(id: String, name: String): String {
        val owned = capes[id].orEmpty().joinToString(",", "[", "]") {
            val state = if (activeCape[id] == it.id) "ACTIVE" else "INACTIVE"
            """{"id":"${it.id}","state":"$state","url":"${it.url}","alias":${JsonPrimitive(it.alias)}}"""
        }
        val skin = skins[id]?.let { (hash, variant) ->
            """{"id":"$hash","state":"ACTIVE","url":"${baseUrl()}/texture/$hash","variant":"${variant.uppercase()}","textureKey":"$hash"}"""
        }
        return """{"id":"$id","name":"$name","skins":[${skin.orEmpty()}],"capes":$owned}"""
    }

    /** The fields of a multipart/form-data body, by name. */
    private fun formParts(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyMap()
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("(?<!file)name=\"?([^\";\r\n]+)").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun answer(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
