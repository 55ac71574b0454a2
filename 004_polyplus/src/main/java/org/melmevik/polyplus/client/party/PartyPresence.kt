package org.melmevik.polyplus.client.party

import java.security.MessageDigest
import java.util.Base64
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.getCurrentServer
import org.melmevik.polyplus.client.lobby.getLevel
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberLocation
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket

/** Tracks this member's state and sends it to the party. */
object PartyPresence {

    /** Minimum time between two sends; a change inside it waits and is sent later. */
    private const val MIN_INTERVAL_MS = 250L

    /** Vanilla's default server port, assumed when the address names only a host. */
    private const val DEFAULT_PORT = 25565

    /** Length of the server key, in base64 characters. */
    private const val KEY_LENGTH = 22

    /** Longest server address shared for display. */
    private const val MAX_DISPLAY = 255

    @Volatile
    private var lastSent: MemberState? = null
    @Volatile
    private var lastSentParty: String? = null
    @Volatile
    private var lastSentAt = 0L

    /** This member's state as of the last tick. */
    @Volatile
    var local: MemberState = MemberState()
        private set

    /** Send this member's current state, even if unchanged. */
    fun forceSend() {
        // Even after this, the next send still waits out MIN_INTERVAL_MS.
        lastSent = null
    }

    /** Drop the memory of what was last sent, so the next send goes through regardless. */
    fun reset() {
        lastSent = null
        lastSentParty = null
        // Clearing lastSentAt also lets the next send skip the interval wait.
        lastSentAt = 0L
    }

    fun tick() {
        // Send this member's state whenever it or the party has changed.
        val state = MemberState(
            location = location(),
            voice = PartyVoice.memberVoice(),
            scene = PartyScene.localScene(),
        )

        local = state

        val party = PartyRepository.party.value?.id
        if (party == null) {
            // Leaving a party clears the memory, so rejoining, even the same party, sends the
            // state again.
            lastSent = null
            lastSentParty = null
            return
        }

        // Nothing is sent when neither the state (by equals) nor the party has changed since the
        // last successful send.
        if (state == lastSent && party == lastSentParty) return
        val now = System.currentTimeMillis()
        // A change inside 250 ms of the last send is not recorded. It is retried on later ticks
        // until the interval passes.
        if (now - lastSentAt < MIN_INTERVAL_MS) return
        if (!PolyConnection.isConnected()) return

        // Only a successful send is remembered. A failed one is retried on the next tick.
        if (PolyConnection.sendPacket(ServerboundPacket.SetPartyState(state)).isSuccess) {
            lastSent = state
            lastSentParty = party
            lastSentAt = now
        }
    }

    fun location(): MemberLocation {
        val mc = Minecraft.m_20213497()
        val inWorld = mc.getLevel() != null && !LobbyScene.terrainActive()
        if (!inWorld) return MemberLocation(LocationKind.Menu)

        val hosting = P2PSessionManager.currentSessionId

        if (mc.m_16222516()) {
            return if (hosting != null) hosted(hosting) else MemberLocation(LocationKind.Singleplayer)
        }

        // If the current server entry is missing, the member is reported as in the menu.
        val address = mc.getCurrentServer()?.f_01631523?.trim() ?: return MemberLocation(LocationKind.Menu)
        // The P2P session's loopback address: a hosted world joined through a session
        if (address == "127.6.6.6") {
            // If no joined session is known, the world is reported as hosted with no session key.
            val joined = P2PSessionManager.joinedSessionId ?: return MemberLocation(LocationKind.HostedWorld)
            return hosted(joined)
        }
        return MemberLocation(
            kind = LocationKind.Server,
            serverKey = serverKey(address),
            address = if(PolyPlusPartyConfig.partyShareServer) address.take(MAX_DISPLAY) else null,
        )
    }

    /** A hosted world, keyed by its P2P session. */
    private fun hosted(session: String): MemberLocation =
        MemberLocation(LocationKind.HostedWorld, "session:$session")

    /** Hashes a server address down to the shared key party members group by. */
    fun serverKey(address: String): String {
        // The host is lowercased, so "Example.com" and "example.com:25565" both hash
        // "example.com:25565". SHA-256 gives 43 unpadded base64 characters, and the first 22 are
        // kept.
        val (host, port) = split(address.trim())
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${host.lowercase()}:$port".toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(KEY_LENGTH)
    }

    private fun split(address: String): Pair<String, Int> {
        // For example, "[::1]:25566" gives host "::1" and port 25566, while "[::1]" falls back to
        // 25565. Without a ']' it is parsed as below.
        if (address.startsWith("[")) {
            val close = address.indexOf(']')
            if (close > 0) {
                val host = address.substring(1, close)
                val port = address.substring(close + 1).removePrefix(":").toIntOrNull() ?: DEFAULT_PORT
                return host to port
            }
        }
        // A bare IPv6 literal holds several colons and no port, so it must not be treated as host:port
        val colon = address.lastIndexOf(':')
        // A single colon with a non-numeric port, such as "host:abc", keeps the whole string as
        // the host.
        if (colon > 0 && address.indexOf(':') == colon) {
            address.substring(colon + 1).toIntOrNull()?.let { return address.substring(0, colon) to it }
        }
        return address to DEFAULT_PORT
    }
}
