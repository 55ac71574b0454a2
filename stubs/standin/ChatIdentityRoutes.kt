// Stand-in for the chat-identity routes of the mod's backend (part of LocalBackend): an account may
// let others send chat as it (a delegation, granted here by delegate()); /account/delegations lists
// the accounts the caller may chat as, and /social/special-chat tells whether the identity chat runs
// as (the x-polyplus-act-as header, honoured only for a delegation) is a Special Chat target. No
// Special Chat conversation is ever opened here, so the status carries no group or cooldown.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive

class ChatIdentityRoutes(server: HttpServer, private val accountOf: (HttpExchange) -> UUID?) {
    /** The owners each account may chat as. */
    private val owners = ConcurrentHashMap<String, MutableSet<String>>()

    /** The accounts others write to in Special Chat. */
    val specialChatTargets: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        server.createContext("/account/delegations") { exchange -> exchange.use { delegations(it) } }
        server.createContext("/social/special-chat") { exchange -> exchange.use { specialChat(it) } }
    }

    /** [owner] lets [to] send chat as it. */
    fun delegate(owner: UUID, to: UUID) {
        owners.computeIfAbsent(to.toString()) { ConcurrentHashMap.newKeySet() } += owner.toString()
    }

    private fun delegations(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        answer(exchange, owners[me].orEmpty().sorted().joinToString(",", "[", "]") { JsonPrimitive(it).toString() })
    }

    /** Whom [me] chats as: the x-polyplus-act-as account when [me] was let chat as it, else null; [me] without the header. */
    fun actingAs(exchange: HttpExchange, me: String): String? {
        val actAs = exchange.requestHeaders.getFirst("x-polyplus-act-as") ?: return me
        return actAs.takeIf { it in owners[me].orEmpty() }
    }

    private fun specialChat(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val identity = actingAs(exchange, me) ?: return exchange.sendResponseHeaders(403, -1)
        if (exchange.requestURI.path.trimEnd('/') != "/social/special-chat") return exchange.sendResponseHeaders(404, -1)
        answer(exchange, """{"special_chat_target":${identity in specialChatTargets}}""")
    }

}
