package org.melmevik.polyplus.client.gui.screens.connection

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_91543234

import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyServerData

/**
 * What the game is connecting to, noted when a join starts so the connection
 * screens can name the target.
 */
internal object ConnectionTarget {
    @Volatile var server: LobbyServerData? = null
        private set

    /**
     * The joined address: the server entry's address, or the host with the
     * port added when it is not the default one.
     */
    @Volatile var address: String? = null
        private set

    private const val HIDDEN = "Multiplayer server"

    /** The default port, left out of the address. */
    private const val DEFAULT_PORT = 25565

    @JvmStatic
    fun note(server: C_91543234?, host: String?, port: Int) {
        // A server entry wins over host and port: host "example.org" with port 25565 gives
        // "example.org", with 25566 gives "example.org:25566". Both null clear the address.
        this.server = server?.let(::LobbyServerData)
        address = server?.f_01631523
            ?: host?.let { if (port == DEFAULT_PORT) it else "$it:$port" }
    }

    fun clear() {
        server = null
        address = null
    }

    /**
     * The target's display name: the entry name, unless it is empty, the
     * default name or, when addresses are hidden, the address itself. Then the
     * address, or a generic label when addresses are hidden. Null while
     * nothing is known.
     */
    fun title(): String? {
        val hidden = Minecraft.m_20213497().f_58088711.f_39380965
        // Without an entry and with addresses hidden, the generic label shows only once an address
        // is known; otherwise null.
        val target = server ?: return if (hidden) address?.let { HIDDEN } else address
        val name = target.name.trim()
        val isAddress = name.equals(target.ip, ignoreCase = true)
        val isDefault = name == LobbyI18n.get("selectServer.defaultName")
        return when {
            name.isEmpty() || isDefault || (hidden && isAddress) -> {if (hidden) HIDDEN else target.ip}
            else -> name
        }
    }

    /**
     * The secondary line under [title]: the server address, unless addresses
     * are hidden or it already is the title.
     */
    fun subtitle(): String? {
        if (Minecraft.m_20213497().f_58088711.f_39380965) return null
        val target = server ?: return null
        // When the title already fell back to the ip, this is null, so the address is not shown
        // twice.
        return target.ip.takeIf { it != title() }
    }
}
