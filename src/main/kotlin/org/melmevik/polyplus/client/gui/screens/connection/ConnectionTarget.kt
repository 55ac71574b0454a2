/*
 * Tracks the server the client is connecting to so connection screens can label it. note() stores
 * the server data or a resolved address, and clear() drops both. title() and subtitle() read these
 * alongside the hide-address option.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.resources.language.I18n

object ConnectionTarget {
    @Volatile var server: ServerData? = null
        private set
    @Volatile var address: String? = null
        private set

    private const val HIDDEN = "Multiplayer server"
    private const val DEFAULT_PORT = 25565

    // Records the server being connected to; the port is left off when it is the default.
    @JvmStatic
    fun note(server: ServerData?, address: ServerAddress?) {
        TerrainCard.forget()
        val data = server
        this.server = data
        // The saved server IP wins; failing that, a resolved address on port 25565 keeps only the
        // host, while any other port gives "host:port".
        this.address = data?.ip
            ?: address?.let { if (it.port == DEFAULT_PORT) it.host else "${it.host}:${it.port}" }
    }

    fun clear() {
        server = null
        address = null
    }

    // Server name, or a generic label in place of the address when addresses are hidden.
    fun title(): String? {
        val hide = Minecraft.getInstance().options.hideServerAddress
        val data = server ?: return when {
            !hide -> address
            address != null -> HIDDEN
            else -> null
        }
        val name = data.name.trim()
        // A blank or default-placeholder name falls through, and with addresses hidden so does a
        // name equal to the IP.
        if (name.isNotEmpty() && name != I18n.get("selectServer.defaultName") &&
            (!hide || !name.equals(data.ip, ignoreCase = true))
        ) {
            return name
        }
        return if (hide) HIDDEN else data.ip
    }

    fun subtitle(): String? {
        if (Minecraft.getInstance().options.hideServerAddress) return null
        val data = server ?: return null
        // The IP appears only when it differs from the title, so it is never shown twice.
        return data.ip.takeIf { it != title() }
    }
}
