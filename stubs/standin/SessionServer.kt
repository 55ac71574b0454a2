// Stand-in for Mojang's session server (sessionserver.mojang.com), which this machine lacks: a
// local HTTP server that knows the accounts registered with it, records a client's join of a
// server id, answers the hasJoined check that a server (here the backend stand-in) makes, and
// serves the registered accounts' profiles (id and name), and their Mojang profiles (ProfileRoutes);
// it also stands in for Mojang's name lookup (api.mojang.com /users/profiles/minecraft/<name>): the
// registered account of that name, any case.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SessionServer(port: Int = 0) : AutoCloseable {
    private class Account(val name: String, val id: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val joins = ConcurrentHashMap<String, Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/session/minecraft/join") { exchange -> exchange.use { join(it) } }
        server.createContext("/session/minecraft/hasJoined") { exchange -> exchange.use { hasJoined(it) } }
        server.createContext("/session/minecraft/profile") { exchange -> exchange.use { profile(it) } }
        server.createContext("/users/profiles/minecraft/") { exchange -> exchange.use { profile(it) } }
    }

    /** Mojang's profile service (ProfileRoutes) for the accounts registered here, on this port. */
    val profiles = ProfileRoutes(server, { url }) { token -> accounts[token]?.let { it.id to it.name } }

    init {
        server.start()
    }

    /** Makes [accessToken] valid for the account [name] / [id]. */
    fun addAccount(name: String, id: UUID, accessToken: String) {
        accounts[accessToken] = Account(name, id.toString().replace("-", ""))
    }

    private fun join(exchange: HttpExchange) {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val account = accounts[body["accessToken"]?.jsonPrimitive?.content]
        if (account == null || account.id != body["selectedProfile"]?.jsonPrimitive?.content) {
            exchange.sendResponseHeaders(403, -1)
            return
        }
        joins[account.name] = account.id to body.getValue("serverId").jsonPrimitive.content
        exchange.sendResponseHeaders(204, -1)
    }

    private fun hasJoined(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val name = query["username"].orEmpty()
        val join = joins[name]
        if (join == null || join.second != query["serverId"]) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        joins.remove(name)
        val answer = """{"id":"${join.first}","name":"$name"}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    /** The profile (id and name) of a registered account, by id or (the name lookup) by name; 204 for an id, 404 for a name it doesn't know. */
    private fun profile(exchange: HttpExchange) {
        val key = exchange.requestURI.path.substringAfterLast('/')
        val byName = exchange.requestURI.path.startsWith("/users/")
        val account = accounts.values.firstOrNull { if (byName) it.name.equals(key, ignoreCase = true) else it.id == key }
            ?: return exchange.sendResponseHeaders(if (byName) 404 else 204, -1)
        val answer = """{"id":"${account.id}","name":"${account.name}"}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    override fun close() = server.stop(0)
}
