// Stand-in for the Gala accounts service (GalaAccountService's `polyplus.accounts.url`; part of LocalBackend), which this
// machine lacks: a browser sign-in starts an app session, its sign-in page (/auth/?app_session=…, the session's authUrl)
// signs a Gala account in on it with a fresh token when given the account's username, and /api/gala-account/me answers
// the account (with its balance) for its token. One device at a time: a newer sign-in ends the older token (401).
// It is the one Gala account service: the Gala social stand-in (GalaSocialRoutes) takes the same tokens (playerOf).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonPrimitive

class GalaAccountRoutes(server: HttpServer, private val url: () -> String) {
    /** A Gala account; [player] is the game account it plays as, whose friends the Gala social service lists. */
    class Account(val id: String, val username: String, @Volatile var balance: Int, val player: UUID?)

    /** The Gala accounts, by username in lower case. */
    private val accounts = ConcurrentHashMap<String, Account>()

    /** Each app session's token once its page signed an account in. */
    private val sessions = ConcurrentHashMap<String, Optional<String>>()
    private val tokens = ConcurrentHashMap<String, Account>()

    /** The sign-in pages handed out, in order, for the player (or a test) to open. */
    val signInPages = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/api/gala-account/") { exchange -> exchange.use { api(it) } }
        server.createContext("/auth/") { exchange -> exchange.use { signIn(it) } }
    }

    fun addAccount(username: String, balance: Int = 0, player: UUID? = null): Account =
        Account("gala_${UUID.randomUUID()}", username, balance, player).also { accounts[username.lowercase()] = it }

    /** Signs [account] in with a fresh token, which ends the one it had (as its sign-in page does, or the launcher's). */
    fun signIn(account: Account): String {
        val token = UUID.randomUUID().toString()
        tokens.values.removeIf { it === account }
        tokens[token] = account
        return token
    }

    /** The game account of the Gala account signed in with [token]. */
    fun playerOf(token: String?): UUID? = tokens[token]?.player

    private fun api(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/gala-account/").trimEnd('/')
        when {
            path == "app-session/start" && exchange.requestMethod == "POST" -> {
                val id = UUID.randomUUID().toString()
                sessions[id] = Optional.empty()
                signInPages += "${url()}/auth/?app_session=$id"
                answer(exchange, """{"sessionId":"$id","authUrl":"${signInPages.last()}"}""")
            }
            path.startsWith("app-session/") -> {
                val token = (sessions[path.removePrefix("app-session/")] ?: return exchange.sendResponseHeaders(404, -1)).orElse(null)
                val account = token?.let(tokens::get)
                answer(exchange, if (account == null) """{"status":"pending"}""" else """{"status":"completed","token":"$token","account":${json(account)}}""")
            }
            path == "me" -> {
                val account = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                    ?: return exchange.sendResponseHeaders(401, -1)
                answer(exchange, """{"account":${json(account)}}""")
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** The sign-in page: a form for the username, which signs that account in on the app session. */
    private fun signIn(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val session = query["app_session"]?.takeIf { sessions[it]?.isEmpty == true } ?: return exchange.sendResponseHeaders(404, -1)
        val name = query["username"]
        val page = if (name == null) {
            """<form action="/auth/"><input type="hidden" name="app_session" value="$session"><input name="username"><button>Sign in</button></form>"""
        } else {
            val account = accounts[name.lowercase()] ?: return exchange.sendResponseHeaders(404, -1)
            sessions[session] = Optional.of(signIn(account))
            "Signed in as ${account.username}: return to the game."
        }
        val bytes = page.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun json(account: Account) =
        """{"id":"${account.id}","galaUsername":${JsonPrimitive(account.username)},"avatarUrl":null,"balance":${account.balance}}"""
}
