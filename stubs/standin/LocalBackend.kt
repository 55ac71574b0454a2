// Stand-in for the mod's backend (PolyPlusConfig.apiUrl), which this machine lacks: a local HTTP
// server that signs accounts in after checking their join with the session server (the
// SessionServer stand-in), hands out bearer and refresh tokens, and keeps what signed-in clients
// upload, each account's links to other services and its social graph (SocialRoutes), with a stand-in for Discord's consent page
// (/discord/consent) that records a link when opened, the realtime websocket (RealtimeServer) and parties (PartyRoutes). Run `main` and start the client with the settings it prints to point it here.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LocalBackend(private val sessionServerUrl: String?, port: Int = 0) : AutoCloseable {
    /** One upload from a signed-in account: the path, its query and its body. */
    class Upload(val path: String, val account: UUID, val query: String?, val body: ByteArray)

    private val tokens = ConcurrentHashMap<String, UUID>()
    private val refreshTokens = ConcurrentHashMap<String, UUID>()
    private val http = HttpClient.newHttpClient()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val uploads = CopyOnWriteArrayList<Upload>()

    /** Each account's linked services, as the JSON objects /account/links lists. */
    private val links = ConcurrentHashMap<UUID, MutableList<String>>()
    private val consents = ConcurrentHashMap<String, UUID>()

    /** The consent pages handed out, in order, for the player (or a test) to open. */
    val consentPages = CopyOnWriteArrayList<String>()

    /** The legal documents the backend publishes at /legal, as JSON; none until set. */
    @Volatile
    var legalDocuments: String? = null
    val url: String get() = "http://localhost:${server.address.port}"

    /** The websocket (PolyConnection's `polyplus.websocket.url`), on its own port. */
    val realtime = RealtimeServer { token -> token?.let { tokens[it] } }

    /** Parties and party invites (PartyRoutes), pushed over [realtime]. */
    val parties = PartyRoutes(server, realtime) { exchange -> exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] } }

    /** Status, friend requests, friends and blocks (SocialRoutes). */
    val social = SocialRoutes(server) { tokens[it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }

    init {
        server.createContext("/auth/login") { exchange -> exchange.use { login(it) } }
        server.createContext("/auth/refresh") { exchange -> exchange.use { refresh(it) } }
        server.createContext("/legal") { exchange -> exchange.use { legal(it) } }
        for (path in UPLOADS) server.createContext(path) { exchange -> exchange.use { upload(it) } }
        server.createContext("/account/links") { exchange -> exchange.use { links(it) } }
        server.createContext("/discord/consent") { exchange -> exchange.use { consent(it) } }
        server.start()
    }

    private fun login(exchange: HttpExchange) {
        val body = json(exchange)
        val id = UUID.fromString(body.getValue("uuid").jsonPrimitive.content)
        val name = URLEncoder.encode(body.getValue("username").jsonPrimitive.content, Charsets.UTF_8)
        val serverId = URLEncoder.encode(body.getValue("server_id").jsonPrimitive.content, Charsets.UTF_8)
        if (sessionServerUrl != null) {
            val check = HttpRequest.newBuilder(URI("$sessionServerUrl/session/minecraft/hasJoined?username=$name&serverId=$serverId")).build()
            val answer = http.send(check, HttpResponse.BodyHandlers.ofString())
            val joined = answer.statusCode() == 200 &&
                Json.parseToJsonElement(answer.body()).jsonObject["id"]?.jsonPrimitive?.content == id.toString().replace("-", "")
            if (!joined) return exchange.sendResponseHeaders(401, -1)
        }
        issue(exchange, id)
    }

    private fun refresh(exchange: HttpExchange) {
        val id = refreshTokens.remove(json(exchange)["refresh_token"]?.jsonPrimitive?.content)
            ?: return exchange.sendResponseHeaders(401, -1)
        tokens.values.removeIf { it == id }
        issue(exchange, id)
    }

    private fun issue(exchange: HttpExchange, id: UUID) {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        tokens[token] = id
        refreshTokens[refreshToken] = id
        val answer = """{"token":"$token","refresh_token":"$refreshToken"}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private fun legal(exchange: HttpExchange) {
        val answer = legalDocuments?.toByteArray() ?: return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private fun upload(exchange: HttpExchange) {
        val account = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return exchange.sendResponseHeaders(401, -1)
        uploads += Upload(exchange.requestURI.path, account, exchange.requestURI.rawQuery, exchange.requestBody.readBytes())
        exchange.sendResponseHeaders(204, -1)
    }

    /** GET lists the account's links, POST /discord starts linking Discord, DELETE /{provider} unlinks. */
    private fun links(exchange: HttpExchange) {
        val account = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return exchange.sendResponseHeaders(401, -1)
        val provider = exchange.requestURI.path.removePrefix("/account/links").trim('/')
        val own = links.computeIfAbsent(account) { CopyOnWriteArrayList() }
        val answer = when (exchange.requestMethod) {
            "GET" -> own.joinToString(",", "[", "]")
            "POST" -> UUID.randomUUID().toString().let { state ->
                consents[state] = account
                consentPages += "$url/discord/consent?state=$state"
                """{"url":"${consentPages.last()}"}"""
            }
            "DELETE" -> {
                own.removeIf { Json.parseToJsonElement(it).jsonObject["provider"]?.jsonPrimitive?.content == provider }
                return exchange.sendResponseHeaders(204, -1)
            }
            else -> return exchange.sendResponseHeaders(405, -1)
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    /** The player allowed the link on the consent page (opened with ?state=...&username=...). */
    private fun consent(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val account = consents.remove(query["state"]) ?: return exchange.sendResponseHeaders(404, -1)
        val own = links.computeIfAbsent(account) { CopyOnWriteArrayList() }
        own.removeIf { "\"provider\":\"discord\"" in it }
        own += """{"provider":"discord","provider_user_id":"${UUID.randomUUID()}","username":"${query["username"].orEmpty()}","linked_at":"${java.time.Instant.now()}"}"""
        exchange.sendResponseHeaders(204, -1)
    }

    /** Drops every bearer token, as when they expire. */
    fun expireTokens() = tokens.clear()

    private fun json(exchange: HttpExchange) =
        Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject

    override fun close() {
        realtime.close()
        server.stop(0)
    }

    companion object {
        private val UPLOADS = listOf("/account/mods", "/account/perf")

        /** Starts the session server and the backend; the user is the one the client's settings name. */
        @JvmStatic
        fun main(args: Array<String>) {
            val session = SessionServer(args.getOrNull(1)?.toInt() ?: 0)
            val user = net.minecraft.client.User.fromSettings()
            session.addAccount(user.getName(), user.getProfileId()!!, user.getAccessToken())
            val backend = LocalBackend(session.url, args.getOrNull(0)?.toInt() ?: 0)
            println("-Dpolyplus.api.url=${backend.url} -Dpolyplus.sessionserver.url=${session.url} -Dpolyplus.websocket.url=${backend.realtime.url}")
        }
    }
}
