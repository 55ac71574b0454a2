// Stand-in for the party routes of the mod's backend (/v1/party, part of LocalBackend): parties of
// up to eight players with a leader and settings, invites between accounts (send, accept, decline,
// cancel), leaving, disbanding, kicks, leader transfer, hard and soundboard mutes and members' shared states. Each change is pushed to the
// players it concerns over the realtime websocket, as the party events the client reads. Players
// are named by their UUID.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.melmevik.polyplus.client.network.http.responses.ApiErrorBody
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyAcceptRequest
import org.melmevik.polyplus.client.network.http.responses.PartyHardMuteRequest
import org.melmevik.polyplus.client.network.http.responses.PartySoundboardMuteRequest
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.network.http.responses.PartyInviteStatus
import org.melmevik.polyplus.client.network.http.responses.PartyLeftReason
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.PartyPlayerRequest
import org.melmevik.polyplus.client.network.http.responses.PartySettingsRequest
import org.melmevik.polyplus.client.party.PartySocketEvent

class PartyRoutes(server: HttpServer, private val realtime: RealtimeServer, private val accountOf: (HttpExchange) -> UUID?) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()

    /** The parties, by id, and each player's party. */
    val parties = ConcurrentHashMap<String, Party>()
    private val partyOf = ConcurrentHashMap<String, String>()
    val invites = ConcurrentHashMap<String, PartyInvite>()

    private class Refusal(val status: Int, val code: String) : Exception(code)

    init {
        server.createContext("/v1/party") { exchange -> exchange.use { route(it) } }
    }

    private fun route(exchange: HttpExchange) {
        val me = accountOf(exchange)?.toString() ?: return exchange.sendResponseHeaders(401, -1)
        val path = exchange.requestURI.path.removePrefix("/v1/party").trimEnd('/').split('/').drop(1)
        val method = exchange.requestMethod
        try {
            synchronized(lock) {
                when {
                    path.isEmpty() && method == "GET" -> partyOf[me]?.let(parties::get)?.let { reply(exchange, Party.serializer(), it) } ?: exchange.sendResponseHeaders(204, -1)
                    path.isEmpty() && method == "POST" -> reply(exchange, Party.serializer(), create(me, body(exchange, PartySettingsRequest.serializer())))
                    path.isEmpty() && method == "DELETE" -> { disband(me); exchange.sendResponseHeaders(204, -1) }
                    path == listOf("settings") && method == "PUT" -> reply(exchange, Party.serializer(), settings(me, body(exchange, PartySettingsRequest.serializer())))
                    path == listOf("leave") -> { leave(me, PartyLeftReason.Left); exchange.sendResponseHeaders(204, -1) }
                    path == listOf("leader") -> reply(exchange, Party.serializer(), transfer(me, body(exchange, PartyPlayerRequest.serializer()).player))
                    path.size == 2 && path[0] == "members" && method == "DELETE" -> { kick(me, path[1]); exchange.sendResponseHeaders(204, -1) }
                    path.size == 3 && path[0] == "members" && path[2] == "voice" -> {
                        hardMute(me, path[1], body(exchange, PartyHardMuteRequest.serializer()).hardMuted)
                        exchange.sendResponseHeaders(204, -1)
                    }
                    path.size == 3 && path[0] == "members" && path[2] == "soundboard" -> {
                        soundboardMute(me, path[1], body(exchange, PartySoundboardMuteRequest.serializer()).muted)
                        exchange.sendResponseHeaders(204, -1)
                    }
                    path == listOf("invites") && method == "POST" -> reply(exchange, PartyInvite.serializer(), invite(me, body(exchange, PartyPlayerRequest.serializer()).player))
                    path == listOf("invites", "incoming") -> reply(exchange, ListSerializer(PartyInvite.serializer()), invites.values.filter { it.recipient == me })
                    path == listOf("invites", "outgoing") -> reply(exchange, ListSerializer(PartyInvite.serializer()), invites.values.filter { it.sender == me })
                    path.size == 3 && path[0] == "invites" && path[2] == "accept" ->
                        reply(exchange, Party.serializer(), accept(me, path[1], body(exchange, PartyAcceptRequest.serializer()).leaveCurrent))
                    path.size == 3 && path[0] == "invites" && path[2] == "decline" -> { resolve(me, path[1], PartyInviteStatus.Declined); exchange.sendResponseHeaders(204, -1) }
                    path.size == 2 && path[0] == "invites" && method == "DELETE" -> { resolve(me, path[1], PartyInviteStatus.Cancelled); exchange.sendResponseHeaders(204, -1) }
                    else -> throw Refusal(404, "not_found")
                }
            }
        } catch (e: Refusal) {
            reply(exchange, ApiErrorBody.serializer(), ApiErrorBody(e.code, e.code.replace('_', ' ')), e.status)
        }
    }

    private fun create(me: String, request: PartySettingsRequest): Party {
        if (partyOf[me] != null) throw Refusal(409, "already_in_party")
        var party = Party(UUID.randomUUID().toString(), me, Instant.now().toString(), members = listOf(member(me)))
        party = party.copy(settings = party.settings.copy(
            voiceMode = request.voiceMode ?: party.settings.voiceMode,
            invitePolicy = request.invitePolicy ?: party.settings.invitePolicy,
        ))
        partyOf[me] = party.id
        return store(party)
    }

    private fun settings(me: String, request: PartySettingsRequest): Party {
        val party = led(me)
        return store(party.copy(settings = party.settings.copy(
            voiceMode = request.voiceMode ?: party.settings.voiceMode,
            invitePolicy = request.invitePolicy ?: party.settings.invitePolicy,
        )))
    }

    private fun invite(me: String, player: String): PartyInvite {
        val party = partyOf[me]?.let(parties::get) ?: throw Refusal(404, "not_in_party")
        if (party.leader != me && party.settings.invitePolicy != PartyInvitePolicy.Members) throw Refusal(403, "not_leader")
        if (party.members.size >= MAX_MEMBERS) throw Refusal(409, "party_full")
        if (party.member(player) != null) throw Refusal(409, "already_member")
        val invite = PartyInvite(UUID.randomUUID().toString(), party.id, me, player, createdAt = Instant.now().toString(), partySize = party.members.size)
        invites[invite.id] = invite
        push(player, PartySocketEvent.InviteReceived(invite))
        return invite
    }

    private fun accept(me: String, inviteId: String, leaveCurrent: Boolean): Party {
        val invite = invites[inviteId]?.takeIf { it.recipient == me } ?: throw Refusal(404, "invite_not_found")
        val party = parties[invite.partyId] ?: run {
            invites.remove(inviteId)
            throw Refusal(410, "party_gone")
        }
        if (partyOf[me] != null) {
            if (!leaveCurrent) throw Refusal(409, "already_in_party")
            leave(me, PartyLeftReason.Left)
        }
        resolve(me, inviteId, PartyInviteStatus.Accepted)
        partyOf[me] = party.id
        return store(party.copy(members = party.members + member(me)))
    }

    /** Drops the invite and tells both sides how it ended. */
    private fun resolve(me: String, inviteId: String, status: PartyInviteStatus) {
        val invite = invites[inviteId]?.takeIf { it.recipient == me || it.sender == me } ?: throw Refusal(404, "invite_not_found")
        invites.remove(inviteId)
        for (player in listOf(invite.sender, invite.recipient)) push(player, PartySocketEvent.InviteUpdated(inviteId, status))
    }

    private fun leave(me: String, reason: PartyLeftReason) {
        val party = parties[partyOf.remove(me) ?: throw Refusal(404, "not_in_party")] ?: return
        push(me, PartySocketEvent.Left(party.id, reason))
        val rest = party.members.filterNot { it.player == me }
        if (rest.isEmpty()) {
            parties.remove(party.id)
            invites.values.removeIf { it.partyId == party.id }
            return
        }
        store(party.copy(leader = if (party.leader == me) rest.first().player else party.leader, members = rest))
    }

    private fun disband(me: String) {
        val party = led(me)
        for (member in party.members) {
            partyOf.remove(member.player)
            push(member.player, PartySocketEvent.Left(party.id, PartyLeftReason.Disbanded))
        }
        parties.remove(party.id)
        invites.values.removeIf { it.partyId == party.id }
    }

    private fun kick(me: String, player: String) {
        val party = led(me)
        if (party.member(player) == null || player.equals(me, ignoreCase = true)) throw Refusal(404, "not_member")
        leave(party.member(player)!!.player, PartyLeftReason.Kicked)
    }

    private fun transfer(me: String, player: String): Party {
        val party = led(me)
        val next = party.member(player) ?: throw Refusal(404, "not_member")
        return store(party.copy(leader = next.player))
    }

    private fun hardMute(me: String, player: String, muted: Boolean) {
        val party = led(me)
        party.member(player) ?: throw Refusal(404, "not_member")
        store(party.copy(members = party.members.map { if (it.player.equals(player, ignoreCase = true)) it.copy(voiceHardMuted = muted) else it }))
    }

    private fun soundboardMute(me: String, player: String, muted: Boolean) {
        val party = led(me)
        party.member(player) ?: throw Refusal(404, "not_member")
        store(party.copy(members = party.members.map { if (it.player.equals(player, ignoreCase = true)) it.copy(soundboardMuted = muted) else it }))
    }

    /** The party [player] is in, if any. */
    fun partyOf(player: String): Party? = synchronized(lock) { partyOf[player]?.let(parties::get) }

    /** Keeps [player]'s shared state and tells the party. */
    fun setState(player: String, state: kotlinx.serialization.json.JsonElement) = synchronized(lock) {
        val party = partyOf[player]?.let(parties::get) ?: return@synchronized
        val next = json.decodeFromJsonElement(MemberState.serializer(), state)
        parties[party.id] = party.copy(members = party.members.map { if (it.player == player) it.copy(state = next) else it })
        for (member in party.members) push(member.player, PartySocketEvent.MemberStateChanged(party.id, player, next))
    }

    private fun led(me: String): Party {
        val party = partyOf[me]?.let(parties::get) ?: throw Refusal(404, "not_in_party")
        if (party.leader != me) throw Refusal(403, "not_leader")
        return party
    }

    private fun member(player: String) =
        PartyMember(player, Instant.now().toString(), online = runCatching { realtime.isOnline(UUID.fromString(player)) }.getOrDefault(false),
            eosProductUserId = productUserIdOf(player))

    /** Keeps [party] and pushes it to every member. */
    private fun store(party: Party): Party {
        parties[party.id] = party
        for (member in party.members) push(member.player, PartySocketEvent.Updated(party))
        return party
    }

    private fun push(player: String, event: PartySocketEvent) {
        val account = runCatching { UUID.fromString(player) }.getOrNull() ?: return
        runBlocking { realtime.send(account, json.encodeToJsonElement(PartySocketEvent.serializer(), event).jsonObject) }
    }

    private fun <T> body(exchange: HttpExchange, serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })

    private fun <T> reply(exchange: HttpExchange, serializer: KSerializer<T>, value: T, status: Int = 200) {
        val answer = json.encodeToString(serializer, value).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private companion object {
        const val MAX_MEMBERS = 8
    }
}
