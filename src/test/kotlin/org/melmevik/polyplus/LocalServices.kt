package org.melmevik.polyplus

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import standin.LocalBackend
import standin.SessionServer

/**
 * The outside services the tests reach, on this machine: one HTTP server, started before the first
 * test class (and so before any test starts the program), with PolyPlusConfig's URLs pointed at it.
 * Tests put the answers they need in [routes], keyed by "METHOD /path".
 */
class LocalServices : BeforeAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        url
    }

    companion object {
        val routes = ConcurrentHashMap<String, (String) -> String>()

        /** The status page is already in trouble when the program first reads it. */
        const val STATUS_FEED = """{"data":{"attributes":{"aggregate_state":"major_outage"}},"included":[
            {"type":"status_page_resource","attributes":{"public_name":"Gala Client","status":"major_outage"}},
            {"type":"status_page_resource","attributes":{"public_name":"Website","status":"operational"}}]}"""

        val url: String by lazy {
            routes["GET /status/index.json"] = { STATUS_FEED }
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
                val answer = route?.invoke(body)?.toByteArray()
                exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
                answer?.let { exchange.responseBody.use { out -> out.write(it) } }
                exchange.close()
            }
            server.start()
            val url = "http://localhost:${server.address.port}"
            PolyPlusConfig.statusPageUrl = "$url/status"
            PolyPlusConfig.modListsUrl = "$url/modlists"
            PolyPlusConfig.newsUrl = "$url/news"
            PolyPlusConfig.modrinthApiUrl = "$url/modrinth"
            url
        }
    }
}

/** Waits (at most fifteen seconds) until [what] holds, as the program's threads answer, and fails the test if it never does. */
internal fun waitFor(what: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertTrue(what())
}

/**
 * The mod's backend (with its realtime websocket) and Mojang's session server and profile service on this machine, the
 * program started and pointed at them, one account a name known to the session server, the first
 * signed in, consent given. [close] puts the settings and the player back.
 */
class SignedInBackend(vararg names: String = arrayOf("Steve")) : AutoCloseable {
    private val session = SessionServer()
    val sessionUrl get() = session.url
    /** Mojang's profile service for the accounts (skins and capes). */
    val profiles get() = session.profiles
    val backend = LocalBackend(session.url)
    val accounts = names.map { User(it, UUID.randomUUID(), "${it.lowercase()}-access") }
    val steve get() = accounts.first()
    private val apiUrl = PolyPlusConfig.apiUrl
    private val terms = PolyPlusConfig.acceptedTermsVersion
    private val privacy = PolyPlusConfig.acceptedPrivacyVersion
    private val user: User

    init {
        val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        user = minecraft.user
        for (it in accounts) session.addAccount(it.getName(), it.getProfileId()!!, it.getAccessToken())
        System.setProperty("polyplus.sessionserver.url", session.url)
        System.setProperty("polyplus.minecraftservices.url", session.url)
        System.setProperty("polyplus.mojangapi.url", session.url)
        System.setProperty("polyplus.websocket.url", backend.realtime.url)
        PolyPlusConfig.apiUrl = backend.url
        PolyPlusConfig.acceptedTermsVersion = "1"
        PolyPlusConfig.acceptedPrivacyVersion = "1"
        signInAs(steve)
    }

    /** Makes [account] the game's player and drops the backend token of the one before. */
    fun signInAs(account: User) {
        Minecraft.getInstance().user = account
        runBlocking { PolyAuthorization.reset() }
    }

    override fun close() {
        PolyPlusConfig.apiUrl = apiUrl
        PolyPlusConfig.acceptedTermsVersion = terms
        PolyPlusConfig.acceptedPrivacyVersion = privacy
        Minecraft.getInstance().user = user
        System.clearProperty("polyplus.sessionserver.url")
        System.clearProperty("polyplus.minecraftservices.url")
        System.clearProperty("polyplus.mojangapi.url")
        System.clearProperty("polyplus.websocket.url")
        backend.close()
        session.close()
    }
}
