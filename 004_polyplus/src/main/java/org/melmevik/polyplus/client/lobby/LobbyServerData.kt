/*
 * Wraps one server-list entry object and exposes its name, address, ping, protocol, favicon and
 * resource pack setting as properties that read and write straight through to it. The ping state
 * is held only here and changes only through setState. readStatus takes a snapshot of the entry's
 * MOTD and status text into fields that do not follow later changes, so it must run again after
 * the entry is refreshed.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_91543234
import org.melmevik.oneconfig.internal.legacy.chat.Component

/**
 * One row of the server list, wrapping the game's [C_91543234] it is saved and pinged through.
 */
class LobbyServerData(name: String, ip: String, type: Type) {

    enum class Type { LAN, REALM, OTHER }

    enum class State {
        INITIAL,
        PINGING,
        UNREACHABLE,
        INCOMPATIBLE,
        SUCCESSFUL,
    }

    enum class ServerPackStatus {
        ENABLED,
        DISABLED,
        PROMPT;

        fun getName(): Component = Component.translatable("addServer.resourcePack." + name.lowercase())
    }

    val entry: C_91543234 = C_91543234(name, ip, type == Type.LAN)

    /**
     * Builds a new entry from the given one's name, address and LAN flag, then hands the given
     * entry to m_27590981 on that new object, so the row never holds the caller's entry itself.
     */
    constructor(entry: C_91543234) : this(entry.f_20279990, entry.f_01631523, if (entry.m_73763716()) Type.LAN else Type.OTHER) {
        this.entry.m_27590981(entry)
    }

    private var state: State = State.INITIAL
    var motd: Component = LobbyCommonComponents.EMPTY
    var status: Component = LobbyCommonComponents.EMPTY
    var players: LobbyPlayers? = null

    var name: String
        get() = entry.f_20279990
        set(value) { entry.f_20279990 = value }

    var ip: String
        get() = entry.f_01631523
        set(value) { entry.f_01631523 = value }

    val isLan: Boolean get() = entry.m_73763716()

    val version: Component get() = Component.literal(entry.f_80588774 ?: "")

    val ping: Long get() = entry.f_42674065

    val protocol: Int get() = entry.f_02771442

    /** The server favicon, or null if there is none or it does not decode. */
    var iconBytes: ByteArray?
        get() {
            val icon = entry.m_93007113() ?: return null
            // A favicon string that is not valid Base64 reads as null instead of throwing.
            return runCatching { java.util.Base64.getDecoder().decode(icon) }.getOrNull()
        }
        set(value) { entry.m_19541485(value?.let { java.util.Base64.getEncoder().encodeToString(it) }) }

    var resourcePackStatus: ServerPackStatus
        get() = when (entry.m_70457797()) {
            C_91543234.C_10009344.f_30721518 -> ServerPackStatus.ENABLED
            C_91543234.C_10009344.f_24996401 -> ServerPackStatus.DISABLED
            else -> ServerPackStatus.PROMPT
        }
        set(value) {
            entry.m_92501440(
                when (value) {
                    ServerPackStatus.ENABLED -> C_91543234.C_10009344.f_30721518
                    ServerPackStatus.DISABLED -> C_91543234.C_10009344.f_24996401
                    ServerPackStatus.PROMPT -> C_91543234.C_10009344.f_35823541
                },
            )
        }

    fun state(): State = state

    fun setState(next: State) {
        state = next
    }

    /**
     * Copies only the name and favicon from another entry.
     */
    fun copyNameIconFrom(other: LobbyServerData) {
        name = other.name
        // Copies the stored encoded icon string directly, with no decode and re-encode step.
        entry.m_19541485(other.entry.m_93007113())
    }

    /**
     * Reads the MOTD and status text from the entry, and the online player count from the
     * status text before its '/'.
     */
    fun readStatus() {
        motd = Component.literal(entry.f_66672935 ?: "")
        status = Component.literal(entry.f_90739178 ?: "")
        // Formatting codes are stripped before parsing, so a status of "§a12§r/20" becomes "12/20"
        // and then 12. A null, empty or non-numeric count leaves players null.
        players = entry.f_90739178
            ?.let { FORMATTING.replace(it, "") }
            ?.substringBefore('/')
            ?.trim()
            ?.toIntOrNull()
            ?.let { LobbyPlayers(it) }
    }

    private companion object {
        /**
         * Matches a section sign together with the single character that follows it.
         */
        val FORMATTING = Regex("§.")
    }
}
