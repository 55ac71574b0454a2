// Stand-in for the mod's backend websocket (PolyConnection's /ws), which this machine lacks: a
// local ktor websocket server that LocalBackend starts. It takes a connection whose bearer token
// the backend issued (else closes it with VIOLATED_POLICY), and answers each packet the client
// sends: emotes (with the emote's entry as the backend published it) and pet-play settings (with the sender's friends) are broadcast, colour saves are kept, acknowledged and broadcast (and told with what a player wears; an account's own saved palettes to itself), duo emote asks
// are passed between the two players, as the target's duo privacy allows, and their starts broadcast, each with the emote's entry; pings, play-together
// starts and answers and member states go to the sender's party; a question about what players
// wear is answered from each account's equipment. An unknown packet gets an error back. Each
// account's first connection, the close of its last and a change of the status it chose (SocialRoutes) are told to
// everyone else (player_presence): the chosen status while connected (appearing offline is told as offline), else offline.
package standin

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RealtimeServer(private val accountOf: (String?) -> UUID?, private val emoteOf: (Int) -> String?) : AutoCloseable {
    private class Ask(val from: UUID, val target: UUID, val emoteId: Int)

    private val connections = ConcurrentHashMap<UUID, MutableList<DefaultWebSocketServerSession>>()
    private val asks = ConcurrentHashMap<String, Ask>()
    private val duos = ConcurrentHashMap<UUID, List<UUID>>()

    /** Each account's saved colours by cosmetic, the cosmetics it wears them on (saved as active), and its particle colour. */
    val colors = ConcurrentHashMap<UUID, MutableMap<Int, JsonElement>>()
    private val activeColors = ConcurrentHashMap<UUID, MutableSet<Int>>()
    val particleColors = ConcurrentHashMap<UUID, Int>()

    /** Who may ask each account for a duo emote: everyone, friends (the default) or nobody. */
    val sharedEmotePrivacy = ConcurrentHashMap<UUID, String>()

    /** Each account's friends, as the social routes keep them. */
    @Volatile
    var friendsOf: (UUID) -> Set<String> = { emptySet() }

    /** Each account's chosen status, as the social routes keep it. */
    @Volatile
    var statusOf: (UUID) -> String = { "online" }

    /** The parties, for party-wide packets (pings, play together, member state). */
    @Volatile
    var parties: PartyRoutes? = null

    /** What each account wears: cosmetic id by slot name. */
    val equipped = ConcurrentHashMap<UUID, MutableMap<String, Int>>()

    /** Every packet received, as (account, packet), in order. */
    val received = CopyOnWriteArrayList<Pair<UUID, JsonObject>>()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        install(WebSockets)
        routing { webSocket("/ws") { serve(this) } }
    }.start(wait = false)

    val url: String = "ws://localhost:${runBlocking { server.engine.resolvedConnectors().first().port }}/ws"

    fun isOnline(account: UUID) = connections[account].orEmpty().isNotEmpty()

    /** The status others see of [account]: the one it chose while connected, else offline. */
    fun shownStatus(account: UUID) = if (isOnline(account)) statusOf(account) else "offline"

    /** Closes every connection of [account], as when the backend drops it. */
    suspend fun drop(account: UUID) {
        connections.remove(account)?.forEach { it.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }
    }

    private suspend fun serve(session: DefaultWebSocketServerSession) {
        val account = accountOf(session.call.request.headers["Authorization"]?.removePrefix("Bearer "))
            ?: return session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
        val own = connections.computeIfAbsent(account) { CopyOnWriteArrayList() }
        own += session
        if (own.size == 1) presence(account, true)
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val packet = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                received += account to packet
                handle(account, packet)
            }
        } finally {
            own -= session
            if (own.isEmpty()) withContext(NonCancellable) { presence(account) }
        }
    }

    /** Tells everyone else the status [account] shows (on its first connection, the close of its last, a change of its chosen status); one that [arrived] hears who else is online. */
    suspend fun presence(account: UUID, arrived: Boolean = false) {
        fun of(player: UUID) = packet("player_presence") {
            val status = shownStatus(player)
            put("player", player.toString()); put("online", status != "offline"); put("status", status)
        }
        broadcast(of(account), except = account)
        if (arrived) for (other in connections.keys) if (other != account && isOnline(other)) send(account, of(other))
    }

    private suspend fun handle(account: UUID, packet: JsonObject) {
        val player = account.toString()
        val requestId = packet["request_id"]?.takeIf { it !is JsonNull }
        when (packet.string("type")) {
            "play_emote" -> broadcast(packet("player_emote_started") {
                put("player", player)
                put("emote_id", packet.getValue("emote_id"))
                emote(packet.getValue("emote_id").jsonPrimitive.content.toIntOrNull())
                put("start_time", System.currentTimeMillis())
                requestId?.let { put("request_id", it) }
                packet["anchor"]?.let { put("anchor", it) }
            })
"get_active_cosmetics" -> for (id in packet["user_ids"]?.jsonArray.orEmpty()) {
                val user = runCatching { UUID.fromString(id.jsonPrimitive.content) }.getOrNull() ?: continue
                send(account, packet("cosmetics_info") {
                    put("player", user.toString())
                    put("equipped", buildJsonObject { equipped[user].orEmpty().forEach { (slot, cosmetic) -> put(slot, cosmetic) } })
                    particleColors[user]?.let { put("particle_color", it) }
                    val worn = activeColors[user].orEmpty()
                    put("colors", buildJsonObject { colors[user].orEmpty().filterKeys { it in worn }.forEach { (cosmetic, palette) -> put("$cosmetic", palette) } })
                    // The account's own: every saved palette, and which it wears.
                    if (user == account) {
                        put("saved_colors", buildJsonObject { colors[user].orEmpty().forEach { (cosmetic, palette) -> put("$cosmetic", palette) } })
                        put("saved_active", JsonArray(worn.map { JsonPrimitive(it) }))
                    }
                })
            }
            // This backend tells everyone of every change (it keeps no subscriptions): nothing to stop.
            "unsubscribe_cosmetics" -> Unit
            "stop_emote" -> broadcast(packet("player_emote_stopped") { put("player", player) })
            "set_pet_preferences" -> broadcast(packet("player_pet_preferences_changed") {
                put("player", player)
                put("play", packet.getValue("play"))
                put("friends", JsonArray(friendsOf(account).map(::JsonPrimitive)))
            })
            "set_particle_color" -> {
                val color = packet["color"]?.jsonPrimitive?.content?.toIntOrNull()
                if (color == null) particleColors.remove(account) else particleColors[account] = color
                requestId?.let { send(account, packet("particle_color_saved") { put("request_id", it) }) }
            }
            "set_cosmetic_colors" -> {
                val cosmeticId = packet.getValue("cosmetic_id").jsonPrimitive.content.toInt()
                val active = packet["active"]?.jsonPrimitive?.content == "true"
                val saved = packet["colors"]?.takeIf { it !is JsonNull }
                val own = colors.computeIfAbsent(account) { ConcurrentHashMap() }
                if (saved == null) own.remove(cosmeticId) else own[cosmeticId] = saved
                activeColors.computeIfAbsent(account) { ConcurrentHashMap.newKeySet() }.let { if (active && saved != null) it += cosmeticId else it -= cosmeticId }
                send(account, packet("cosmetic_colors_saved") {
                    put("request_id", packet.getValue("request_id"))
                    put("cosmetic_id", cosmeticId)
                    saved?.let { put("colors", it) }
                    put("active", active)
                })
                broadcast(packet("player_colors_changed") {
                    put("player", player)
                    put("cosmetic_id", cosmeticId)
                    if (active && saved != null) put("colors", saved)
                }, except = account)
            }
            "shared_emote_request" -> {
                val target = runCatching { UUID.fromString(packet.string("target")) }.getOrNull()
                if (target == null || !isOnline(target)) return send(account, error("player_offline", requestId))
                when (sharedEmotePrivacy[target] ?: "friends") {
                    "nobody" -> return send(account, error("shared_emotes_disabled", requestId))
                    "friends" -> if (player !in friendsOf(target)) return send(account, error("not_friends", requestId))
                }
                val id = UUID.randomUUID().toString()
                val emoteId = packet.getValue("emote_id").jsonPrimitive.content.toInt()
                asks[id] = Ask(account, target, emoteId)
                val expiresAt = System.currentTimeMillis() + ASK_MILLIS
                send(account, packet("shared_emote_request_sent") {
                    put("request_id", id); put("target", target.toString()); put("emote_id", emoteId); put("expires_at", expiresAt); emote(emoteId)
                })
                send(target, packet("shared_emote_requested") {
                    put("request_id", id); put("from", player); put("emote_id", emoteId); put("expires_at", expiresAt); emote(emoteId)
                })
            }
            "shared_emote_response", "shared_emote_cancel" -> {
                val id = packet.string("request_id")
                val ask = asks[id]?.takeIf { account == it.target || account == it.from } ?: return send(account, error("unknown_request", null))
                val accepted = packet["accept"]?.jsonPrimitive?.content == "true" && account == ask.target
                if (!accepted) asks.remove(id)
                val result = when {
                    accepted -> "accepted"
                    packet.string("type") == "shared_emote_cancel" -> "cancelled"
                    else -> "declined"
                }
                for (to in listOf(ask.from, ask.target)) send(to, packet("shared_emote_resolved") { put("request_id", id); put("result", result) })
            }
            "shared_emote_start" -> {
                val ask = asks.remove(packet.string("request_id"))?.takeIf { account == it.from || account == it.target }
                    ?: return send(account, error("unknown_request", null))
                val start = packet("shared_emote_start") {
                    put("emote_id", ask.emoteId)
                    emote(ask.emoteId)
                    put("players", JsonArray(listOf(ask.from, ask.target).map { JsonPrimitive(it.toString()) }))
                    put("anchor", packet.getValue("anchor"))
                    put("start_time", System.currentTimeMillis())
                }
                listOf(ask.from, ask.target).let { pair -> pair.forEach { duos[it] = pair } }
                broadcast(start)
            }
            "shared_emote_stop" -> {
                val pair = duos[account] ?: return
                pair.forEach { duos.remove(it, pair) }
                broadcast(packet("shared_emote_stop") { put("players", JsonArray(pair.map { JsonPrimitive(it.toString()) })) })
            }
            "set_party_state", "send_ping", "clear_ping", "reply_ping",
            "start_play_together", "play_together_response", "cancel_play_together" -> party(account, packet)
            else -> send(account, error("unknown_packet", requestId))
        }
    }

    /** A packet for the sender's party: answered to its members, or refused when there is none. */
    private suspend fun party(account: UUID, packet: JsonObject) {
        val player = account.toString()
        val party = parties?.partyOf(player) ?: return send(account, error("not_in_party", null))
        val members = party.members.mapNotNull { runCatching { UUID.fromString(it.player) }.getOrNull() }
        val others = members - account
        when (packet.string("type")) {
            "set_party_state" -> parties?.setState(player, packet.getValue("state"))
            "send_ping" -> others.forEach { to ->
                send(to, buildJsonObject {
                    packet.forEach { (key, value) -> put(key, value) }
                    put("type", "party_ping")
                    put("from", player)
                    put("sent_at", System.currentTimeMillis())
                })
            }
            "clear_ping" -> others.forEach { send(it, packet("party_ping_cleared") { put("id", packet.getValue("id")); put("from", player) }) }
            "reply_ping" -> members.forEach {
                send(it, packet("party_ping_reply") {
                    put("id", packet.getValue("id")); put("from", player); put("owner", packet.getValue("owner")); put("reply", packet.getValue("reply"))
                })
            }
            "start_play_together" -> {
                if (party.leader != player) return send(account, error("not_leader", null))
                val started = packet("play_together_started") {
                    put("id", UUID.randomUUID().toString())
                    put("party_id", party.id)
                    put("leader", player)
                    put("destination", packet.getValue("destination"))
                    put("starts_at", java.time.Instant.now().plusSeconds(PLAY_COUNTDOWN_SECONDS).toString())
                }
                members.forEach { send(it, started) }
            }
            "play_together_response" -> members.forEach {
                send(it, packet("play_together_updated") {
                    put("id", packet.getValue("id")); put("player", player); put("response", packet.getValue("response"))
                    packet["reason"]?.let { reason -> put("reason", reason) }
                })
            }
            "cancel_play_together" -> {
                if (party.leader != player) return send(account, error("not_leader", null))
                members.forEach { send(it, packet("play_together_ended") { put("id", packet.getValue("id")); put("reason", "cancelled") }) }
            }
        }
    }

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content

    private fun packet(type: String, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("type", type); body() }

    /** The entry of emote [id] as the backend published it (what /cosmetics lists), so a player who doesn't own it can load it. */
    private fun kotlinx.serialization.json.JsonObjectBuilder.emote(id: Int?) = id?.let(emoteOf)?.let { put("emote", Json.parseToJsonElement(it)) }

    private fun error(code: String, requestId: JsonElement?) = packet("error") {
        put("code", code)
        put("message", code.replace('_', ' '))
        requestId?.let { put("request_id", it) }
    }

    suspend fun send(account: UUID, packet: JsonObject) {
        for (session in connections[account].orEmpty()) runCatching { session.send(Frame.Text(packet.toString())) }
    }

    /** Tells everyone but [account] that it put [cosmeticId] on in [slot], or took it off (null). */
    suspend fun cosmeticEquipped(account: UUID, slot: String, cosmeticId: Int?) = broadcast(packet("player_cosmetic_equipped") {
        put("player", account.toString())
        put("slot", slot)
        put("cosmetic_id", cosmeticId)
    }, except = account)

    private suspend fun broadcast(packet: JsonObject, except: UUID? = null) {
        for (account in connections.keys) if (account != except) send(account, packet)
    }

    override fun close() = server.stop(0, 0)

    private companion object {
        const val ASK_MILLIS = 30_000L
        const val PLAY_COUNTDOWN_SECONDS = 5L
    }
}
