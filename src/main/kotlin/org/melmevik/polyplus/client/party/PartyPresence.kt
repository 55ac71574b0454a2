/*
 * Each tick builds the local member's state from its location, voice and scene. The state goes to
 * the party server over the websocket only when it differs from the last sent state or the party
 * changed, at most once per 250 ms and only while connected. Location is classed as menu,
 * singleplayer, hosted world or server. A server is identified by a truncated SHA-256 of its host
 * and port, and the raw address is attached only when sharing is enabled. Small caches keep
 * returning the same MemberLocation instance while nothing changes.
 */
package org.melmevik.polyplus.client.party

import net.minecraft.class_310
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberLocation
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

object PartyPresence {
    private const val MIN_INTERVAL_MS = 250L
    private const val DEFAULT_PORT = 25565
    /**
     * 22 Base64url characters carry 132 of the digest's 256 bits.
     */
    private const val KEY_LENGTH = 22
    private const val MAX_DISPLAY = 255

    @Volatile
    var local: MemberState = MemberState()
        private set

    @Volatile
    private var lastSent: MemberState? = null

    @Volatile
    private var lastSentParty: String? = null

    @Volatile
    private var lastSentAt = 0L

    @Volatile
    private var cachedLocation: MemberLocation = MemberLocation()

    @Volatile
    private var cachedServerKey: ServerKey? = null

    @Volatile
    private var cachedHostedSession: String? = null

    @Volatile
    private var cachedHostedKey: String = ""

    private class ServerKey(val address: String, val key: String)

    fun forceSend() {
        lastSent = null
    }

    fun reset() {
        lastSent = null
        lastSentParty = null
        lastSentAt = 0L
    }

    fun tick() {
        val computed = MemberState(location(), PartyVoice.memberVoice(), PartyScene.localScene())
        val prev = local
        // Keeping the old object when all three parts are the same instances means local changes
        // identity only when something changed.
        val next = if (prev.location === computed.location && prev.voice === computed.voice && prev.scene === computed.scene) prev else computed
        local = next

        val partyId = PartyRepository.party.value?.id
        // Clearing the send records with no party makes the state go out again once a party
        // exists, though lastSentAt still limits the timing.
        if (partyId == null) {
            lastSent = null
            lastSentParty = null
            return
        }
        if (next == lastSent && partyId == lastSentParty) return
        val now = System.currentTimeMillis()
        // Nothing is queued here: a change held back by the interval is retried on later ticks
        // because it still differs from lastSent.
        if (now - lastSentAt < MIN_INTERVAL_MS) return
        if (!PolyConnection.isConnected()) return
        // The records update only on success, so a failed or refused send is retried on the next
        // eligible tick.
        if (PolyConnection.sendPacket(ServerboundPacket.SetPartyState(next)).isSuccess) {
            lastSent = next
            lastSentParty = partyId
            lastSentAt = now
        }
    }

    private fun shared(kind: LocationKind, key: String? = null, display: String? = null): MemberLocation {
        // Returning the cached instance when kind, key and display all match keeps identity stable
        // for the check in tick.
        cachedLocation.let { if (it.kind == kind && it.key == key && it.display == display) return it }
        return MemberLocation(kind, key, display).also { cachedLocation = it }
    }

    private fun cachedServerKey(address: String): String {
        cachedServerKey?.let { if (it.address == address) return it.key }
        return serverKey(address).also { cachedServerKey = ServerKey(address, it) }
    }

    fun location(): MemberLocation {
        val mc = class_310.method_1551()
        if (mc.field_1687 == null || LobbyScene.terrainActive()) return shared(LocationKind.Menu)
        val hosting = P2PSessionManager.currentSessionId
        // A set hosting session id turns this branch into a hosted-world location instead of
        // singleplayer.
        if (mc.method_1496()) return if (hosting != null) hosted(hosting) else shared(LocationKind.Singleplayer)
        val data = mc.method_1558() ?: return shared(LocationKind.Menu)
        val address = data.field_3761?.trim() ?: return shared(LocationKind.Menu)
        // Loopback address used while joined to a hosted P2P session
        if (address == "127.6.6.6") {
            val session = P2PSessionManager.joinedSessionId ?: return shared(LocationKind.HostedWorld)
            return hosted(session)
        }
        // The display is capped at 255 characters and is null unless sharing is on, while the
        // hashed key is always sent.
        val display = if (PolyPlusPartyConfig.partyShareServer) address.take(MAX_DISPLAY) else null
        return shared(LocationKind.Server, key = cachedServerKey(address), display = display)
    }

    private fun hosted(session: String): MemberLocation {
        if (session != cachedHostedSession) {
            cachedHostedSession = session
            cachedHostedKey = "session:$session"
        }
        return shared(LocationKind.HostedWorld, key = cachedHostedKey)
    }

    /**
     * "Example.com" and "example.com:25565" both hash "example.com:25565", so they yield the same
     * key.
     */
    fun serverKey(address: String): String {
        val (host, port) = split(address.trim())
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${host.lowercase(Locale.ROOT)}:$port".toByteArray(Charsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(KEY_LENGTH)
    }

    /**
     * "[::1]:25566" gives ("::1", 25566). "host:abc", a bare IPv6 address with several colons, or
     * a leading colon keeps the whole string with port 25565.
     */
    private fun split(address: String): Pair<String, Int> {
        if (address.startsWith("[")) {
            val end = address.indexOf(']')
            if (end > 0) {
                val host = address.substring(1, end)
                val port = address.substring(end + 1).removePrefix(":").toIntOrNull() ?: DEFAULT_PORT
                return host to port
            }
        }
        val colon = address.lastIndexOf(':')
        if (colon > 0 && address.indexOf(':') == colon) {
            val port = address.substring(colon + 1).toIntOrNull()
            if (port != null) return address.substring(0, colon) to port
        }
        return address to DEFAULT_PORT
    }
}
