/*
 * Keeps the party's position pings: local sends, incoming server packets, clears and replies all
 * change one entry list guarded by `lock`, and each change is pushed to `pings` through publish. A
 * context key is the hash of the party id and the current place. refreshContext recomputes it on
 * sends, incoming pings and every tick, and drops entries when the place or party changes.
 * Outgoing sends, clears and replies each have a sliding-window rate limit. A tick handler
 * registered at init expires entries, drops senders who are no longer allowed, and republishes.
 */
package org.melmevik.polyplus.client.ping

import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.party.PartyPresence
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

object PartyPings {
    private val LOGGER = LogManager.getLogger()

    /**
     * Expiry is counted from local creation or local receipt, never from the sender's sentAt.
     */
    const val LIFETIME_MS = 8_000L

    /**
     * All three limits share SEND_WINDOW_MS. For example, six sends between t=0 and t=500 leave no
     * room until the first one is 4,000 ms old.
     */
    const val SEND_LIMIT = 6
    const val SEND_WINDOW_MS = 4_000L
    private const val CLEAR_LIMIT = 10
    private const val REPLY_LIMIT = 8

    /**
     * add enforces this cap by evicting that sender's oldest entries first.
     */
    const val MAX_PER_SENDER = 3

    private const val MAX_LABEL = 48

    private const val MAX_FIELD = 64
    /**
     * Coordinates that are not finite or lie beyond ±30,000,000 are rejected for both outgoing and
     * incoming pings.
     */
    private const val MAX_COORD = 30_000_000.0

    /**
     * handleError swallows quiet codes only when a ping packet went out within this window.
     */
    private const val ERROR_WINDOW_MS = 10_000L
    private val QUIET_ERRORS = setOf("not_in_party", "invalid_ping", "rate_limited")

    /**
     * Guards entries, the three timestamp deques, replies and the hash cache. Network sends happen
     * outside it.
     */
    private val lock = Any()

    /**
     * server holds the hashed context key for shared pings, or the local place string for pings
     * that stayed local. publish shows an entry only while server matches one of them.
     */
    private class Entry(val ping: Ping, val server: String, val shared: Boolean)

    private val entries = ArrayList<Entry>()
    private val sendTimes = ArrayDeque<Long>()
    private val clearTimes = ArrayDeque<Long>()
    private val replyTimes = ArrayDeque<Long>()
    /**
     * Maps a ping id to at most one response per player, because putReply replaces that player's
     * earlier response.
     */
    private val replies = HashMap<String, MutableList<PingResponse>>()

    /**
     * Set only after sendPacket reports success for a send, clear or reply.
     */
    @Volatile private var lastPingPacketAt = 0L

    /**
     * These context fields are written by refreshContext under the lock but read by publish
     * outside it.
     */
    @Volatile private var currentKey: String? = null

    @Volatile private var currentDim: String? = null

    @Volatile private var currentLocal: String? = null
    private var currentPartyId: String? = null

    /**
     * Caches the last SHA-256 input and result, so repeated ticks in the same context skip
     * rehashing.
     */
    private var hashedInput: String? = null
    private var hashedKey: String? = null

    private val _pings = MutableStateFlow<List<Ping>>(emptyList())

    val pings: StateFlow<List<Ping>> = _pings.asStateFlow()

    init {
        PolyPlusClient.SCOPE.launch {
            ClientPlatform.runOnMain { eventHandler { _: TickEvent.End -> tick() }.register() }
        }
    }

    /**
     * Returns false when there is no local place, a coordinate or the dimension is invalid, or the
     * send window is full. Otherwise the ping is always stored locally, whether or not it was
     * shared.
     */
    fun send(
        kind: PingKind,
        dimension: String,
        x: Double,
        y: Double,
        z: Double,
        target: PingTarget?,
        label: String?,
    ): Boolean {
        val key = refreshContext()
        val local = currentLocal ?: return false
        if (!validCoord(x) || !validCoord(y) || !validCoord(z)) return false
        if (dimension.isEmpty() || dimension.length > MAX_FIELD) return false

        val now = System.currentTimeMillis()
        val roomLeft = synchronized(lock) { hasRoom(sendTimes, SEND_LIMIT, now) }
        if (!roomLeft) return false

        val id = UUID.randomUUID().toString()
        // Target ids longer than MAX_FIELD are set to null instead of rejecting the ping.
        val cleanTarget =
            target?.let {
                PingTarget(
                    type = it.type,
                    id = it.id?.takeIf { v -> fits(v) },
                    entity = it.entity?.takeIf { v -> fits(v) },
                    entityId = it.entityId,
                )
            }
        val cleanLabel = label?.let { cleanLabel(it) }

        // Shared only if a key exists, a party exists, the connection is up and the packet was
        // accepted. A failed send still keeps the ping as a local one.
        val shared =
            key != null &&
                canShare() &&
                PolyConnection.sendPacket(
                        ServerboundPacket.SendPing(
                            id = id,
                            server = key,
                            dimension = dimension,
                            x = x,
                            y = y,
                            z = z,
                            kind = kind,
                            target = cleanTarget,
                            label = cleanLabel,
                        )
                    )
                    .isSuccess
        if (shared) lastPingPacketAt = now

        val ping =
            Ping(
                id = id,
                from = PartyRepository.localId(),
                own = true,
                kind = kind,
                dimension = dimension,
                x = x,
                y = y,
                z = z,
                target = cleanTarget,
                label = cleanLabel,
                sentAt = now,
                expiresAt = now + LIFETIME_MS,
            )
        synchronized(lock) {
            sendTimes.addLast(now)

            // key!! holds here because shared is true only when key is non-null.
            add(Entry(ping, if (shared) key!! else local, shared))
        }
        publish(now)
        return true
    }

    fun sharesPings(): Boolean {
        return refreshContext() != null && canShare()
    }

    private fun canShare(): Boolean =
        PartyRepository.party.value != null && PolyConnection.isConnected()

    /**
     * Only own pings can be cleared. The entry is removed and republished even when the clear
     * packet is rate-limited or fails, and clearTimes advances only on a successful send.
     */
    fun clear(id: String) {
        val removed =
            synchronized(lock) {
                val at = entries.indexOfFirst { it.ping.own && it.ping.id == id }
                if (at < 0) null else entries.removeAt(at)
            }
                ?: return
        val now = System.currentTimeMillis()
        publish(now)
        // Unshared pings were never announced, so nothing is sent for them.
        if (!removed.shared) return

        val roomLeft = synchronized(lock) { hasRoom(clearTimes, CLEAR_LIMIT, now) }
        if (!roomLeft) return

        if (PolyConnection.sendPacket(ServerboundPacket.ClearPing(removed.ping.id)).isSuccess) {
            lastPingPacketAt = now
            synchronized(lock) { clearTimes.addLast(now) }
        }
    }

    /**
     * Replies are possible only to other players' pings that arrived through the server.
     */
    fun canReply(ping: Ping): Boolean {
        if (ping.own || !canShare()) return false
        return synchronized(lock) {
            entries.any { !it.ping.own && it.shared && it.ping.id == ping.id }
        }
    }

    /**
     * Finds the local player's stored reply, which reply records under the local id.
     */
    fun myReply(id: String): PingReply? =
        synchronized(lock) {
            replies[id]?.firstOrNull { PartyRepository.isSelf(it.from) }?.reply
        }

    /**
     * The reply is stored and counted only after the packet has been accepted.
     */
    fun reply(ping: Ping, reply: PingReply): Boolean {
        if (!canReply(ping)) return false
        val now = System.currentTimeMillis()
        val roomLeft = synchronized(lock) { hasRoom(replyTimes, REPLY_LIMIT, now) }
        if (!roomLeft) return false

        if (
            PolyConnection.sendPacket(
                    ServerboundPacket.ReplyPing(id = ping.id, owner = ping.from, reply = reply)
                )
                .isFailure
        )
            return false

        lastPingPacketAt = now
        synchronized(lock) {
            replyTimes.addLast(now)
            putReply(ping.id, PingResponse(PartyRepository.localId(), reply, now))
        }
        publish(now)
        return true
    }

    fun currentDimension(): String? =
        class_310.method_1551().field_1687?.method_27983()?.method_29177()?.toString()

    /**
     * Each ping packet is moved to the main thread before it touches the entries.
     */
    fun handle(packet: ClientboundPacket) {
        when (packet) {
            is ClientboundPacket.PartyPing -> ClientPlatform.runOnMain { onPing(packet) }

            is ClientboundPacket.PartyPingCleared -> ClientPlatform.runOnMain { onCleared(packet) }

            is ClientboundPacket.PartyPingReply -> ClientPlatform.runOnMain { onReply(packet) }

            else -> Unit
        }
    }

    /**
     * Returns true when the error was consumed and logged at debug level.
     */
    fun handleError(packet: ClientboundPacket.Error): Boolean {
        if (packet.code !in QUIET_ERRORS) return false
        if (System.currentTimeMillis() - lastPingPacketAt > ERROR_WINDOW_MS) return false
        LOGGER.debug("Ping rejected by Poly+ ({}): {}", packet.code, packet.message)
        return true
    }

    /**
     * Drops the packet when there is no party, no context key, a different key, a disallowed
     * sender, or a bad coordinate. The label is cleaned, but the target is kept as received.
     */
    private fun onPing(packet: ClientboundPacket.PartyPing) {
        val party = PartyRepository.party.value ?: return

        val key = refreshContext() ?: return
        if (packet.server != key || !allowed(packet.from, party)) return
        if (!validCoord(packet.x) || !validCoord(packet.y) || !validCoord(packet.z)) return

        val now = System.currentTimeMillis()
        val label = packet.label?.let { cleanLabel(it) }
        val ping =
            Ping(
                id = packet.id,
                from = packet.from,
                own = false,
                kind = packet.kind,
                dimension = packet.dimension,
                x = packet.x,
                y = packet.y,
                z = packet.z,
                target = packet.target,
                label = label,

                sentAt = packet.sentAt,
                expiresAt = now + LIFETIME_MS,
            )
        synchronized(lock) {
            // A packet echoing one of our own ids is ignored, so the own copy keeps own = true.
            if (entries.any { it.ping.own && it.ping.id == packet.id }) return

            add(Entry(ping, key, shared = true))
        }
        publish(now)
    }

    /**
     * Removes only incoming entries whose id and sender both match the packet.
     */
    private fun onCleared(packet: ClientboundPacket.PartyPingCleared) {
        val removed =
            synchronized(lock) {
                entries.removeAll {
                    !it.ping.own &&
                        it.ping.id == packet.id &&
                        PartyRepository.samePlayer(it.ping.from, packet.from)
                }
            }
        if (removed) publish(System.currentTimeMillis())
    }

    private fun onReply(packet: ClientboundPacket.PartyPingReply) {
        val party = PartyRepository.party.value ?: return
        val self = PartyRepository.isSelf(packet.from)
        // allowed rejects self, so self replies skip it here.
        if (!self && !allowed(packet.from, party)) return
        val now = System.currentTimeMillis()
        val cue =
            synchronized(lock) {
                // The reply must point at a shared entry whose owner matches packet.owner;
                // otherwise it is ignored.
                val entry = entries.firstOrNull { it.shared && it.ping.id == packet.id } ?: return
                val ownerMatches =
                    if (entry.ping.own) PartyRepository.isSelf(packet.owner)
                    else PartyRepository.samePlayer(entry.ping.from, packet.owner)
                if (!ownerMatches) return
                val previous =
                    replies[packet.id]
                        ?.firstOrNull { PartyRepository.samePlayer(it.from, packet.from) }
                        ?.reply
                putReply(packet.id, PingResponse(packet.from, packet.reply, now))
                // The cue plays only when another player newly answers COMING or SEEN on our own
                // ping. A repeated SEEN from the same player gives no second cue.
                entry.ping.own &&
                    !self &&
                    previous != packet.reply &&
                    (packet.reply == PingReply.COMING || packet.reply == PingReply.SEEN)
            }
        publish(now)
        if (cue) PingInput.replyCue()
    }

    /**
     * A NONE reply removes the player's response, and an empty list removes the id key.
     */
    private fun putReply(id: String, response: PingResponse) {
        val list = replies.getOrPut(id) { mutableListOf() }
        list.removeAll { PartyRepository.samePlayer(it.from, response.from) }
        if (response.reply != PingReply.NONE) list.add(response)
        if (list.isEmpty()) replies.remove(id)
    }

    /**
     * While disconnected, drops shared and incoming entries, keeping only unshared own pings. It
     * then removes expired entries and entries or replies from players who are no longer allowed,
     * while self replies stay.
     */
    internal fun tick() {
        refreshContext()
        val party = PartyRepository.party.value
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!PolyConnection.isConnected()) entries.removeAll { it.shared || !it.ping.own }
            entries.removeAll {
                it.ping.expiresAt <= now ||
                    (!it.ping.own && (party == null || !allowed(it.ping.from, party)))
            }
            replies.values.forEach { list ->
                list.removeAll { !PartyRepository.isSelf(it.from) && (party == null || !allowed(it.from, party)) }
            }
        }
        publish(now)
    }

    /**
     * Returns null when there is no party or no place. A change of local place clears every entry.
     * A change of party or key keeps only entries stored under the local place, which are the
     * unshared ones.
     */
    private fun refreshContext(): String? {
        val partyId = PartyRepository.party.value?.id
        // For example, party id "p1" and place "p2p:abc" are hashed as "p1|p2p:abc".
        val key = partyId?.let { place()?.let { p -> hash("$it|$p") } }
        val dim = currentDimension()
        val place = localPlace()
        synchronized(lock) {
            if (place != currentLocal) {
                entries.clear()
            } else if (partyId != currentPartyId || key != currentKey) {
                entries.removeAll { it.server != place }
            }
            currentPartyId = partyId
            currentKey = key
            currentDim = dim
            currentLocal = place
        }
        return key
    }

    /**
     * Built from the identity hash of field_1687, so a new object there counts as a new place and
     * clears the entries.
     */
    private fun localPlace(): String? {
        val mc = class_310.method_1551()
        val level = mc.field_1687 ?: return null
        if (LobbyScene.terrainActive()) return null
        return "local:${System.identityHashCode(level)}"
    }

    /**
     * Returns null when field_1687 is null or the lobby terrain is active. When method_1496 is
     * true, it uses the current P2P session id; otherwise it uses the server address.
     */
    private fun place(): String? {
        val mc = class_310.method_1551()
        if (mc.field_1687 == null || LobbyScene.terrainActive()) return null
        if (mc.method_1496()) {
            return P2PSessionManager.currentSessionId?.let { "p2p:$it" }
        }

        val address = mc.method_1558()?.field_3761?.trim() ?: return null

        // Address used when joined to a P2P session
        if (address == "127.6.6.6") {
            return P2PSessionManager.joinedSessionId?.let { "p2p:$it" }
        }

        // A blank address yields null, so no shared key can be built.
        return address.takeIf { it.isNotEmpty() }?.let { PartyPresence.serverKey(it) }
    }

    /**
     * Produces 64 lowercase hex characters. The cache is read and written under the lock.
     */
    private fun hash(input: String): String =
        synchronized(lock) {
            if (input == hashedInput) {
                hashedKey!!
            } else {
                val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
                digest.joinToString("") { "%02x".format(it) }.also {
                    hashedInput = input
                    hashedKey = it
                }
            }
        }

    /**
     * Rejects self, non-members, blocked players and muted players.
     */
    private fun allowed(from: String, party: Party): Boolean {
        if (PartyRepository.isSelf(from)) return false
        if (party.members.none { PartyRepository.samePlayer(it.player, from) }) return false
        if (FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, from) }) {
            return false
        }
        return !PartyVoiceSettings.isMuted(from)
    }

    /**
     * An entry with the same id is replaced. Then, for example, a sender's fourth entry pushes out
     * that sender's earliest one still in the list.
     */
    private fun add(entry: Entry) {
        entries.removeAll { it.ping.id == entry.ping.id }
        entries.add(entry)

        val sender = entry.ping.from
        while (entries.count { PartyRepository.samePlayer(it.ping.from, sender) } > MAX_PER_SENDER) {
            entries.removeAt(entries.indexOfFirst { PartyRepository.samePlayer(it.ping.from, sender) })
        }
    }

    /**
     * Drops replies whose ping is gone, then shows only unexpired entries in the current context
     * and dimension. With no dimension, the list is empty.
     */
    private fun publish(now: Long) {
        val place = currentKey
        val local = currentLocal
        val dim = currentDim
        val list =
            synchronized(lock) {
                replies.keys.retainAll(entries.mapTo(HashSet()) { it.ping.id })
                replies.values.removeAll(List<PingResponse>::isEmpty)
                if (dim == null) {
                    emptyList()
                } else {
                    entries
                        .filter {
                            (it.server == place || it.server == local) &&
                                it.ping.dimension == dim &&
                                it.ping.expiresAt > now
                        }
                        .map { entry ->
                            replies[entry.ping.id]?.let { entry.ping.copy(replies = it.toList()) }
                                ?: entry.ping
                        }
                }
            }
        _pings.value = list
    }

    fun sendCooldownMs(): Long = synchronized(lock) { waitFor(sendTimes, SEND_LIMIT, System.currentTimeMillis()) }

    fun replyCooldownMs(): Long = synchronized(lock) { waitFor(replyTimes, REPLY_LIMIT, System.currentTimeMillis()) }

    /**
     * With limit 6, timestamps 0,100,…,500 and now 1000, the wait is times[0] + 4000 − 1000 =
     * 3000. The result is at least 1 whenever the window is full.
     */
    private fun waitFor(times: ArrayDeque<Long>, limit: Int, now: Long): Long {
        if (hasRoom(times, limit, now)) return 0L
        return (times[times.size - limit] + SEND_WINDOW_MS - now).coerceAtLeast(1L)
    }

    /**
     * Mutates the deque, dropping timestamps at least SEND_WINDOW_MS old before counting.
     */
    private fun hasRoom(times: ArrayDeque<Long>, limit: Int, now: Long): Boolean {
        while (times.isNotEmpty() && now - times.first() >= SEND_WINDOW_MS) times.removeFirst()
        return times.size < limit
    }

    private fun validCoord(value: Double): Boolean =
        value.isFinite() && kotlin.math.abs(value) <= MAX_COORD

    private fun fits(value: String): Boolean = value.length <= MAX_FIELD

    /**
     * Strips control characters, trims, and cuts to 48 characters. A label that ends up empty
     * becomes null.
     */
    private fun cleanLabel(label: String): String? =
        label
            .filterNot { it.isISOControl() }
            .trim()
            .take(MAX_LABEL)
            .takeIf { it.isNotEmpty() }
}
