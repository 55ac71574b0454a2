package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.multiplayer.ServerData

/**
 * The add/edit prompt for [server] at [index] (-1 by default). [address] keeps
 * the server's address as it was when the prompt was opened.
 */
internal class ServerEdit(val server: ServerData?, val index: Int = -1) {
    /**
     * Copied once when the prompt is built, so later changes to `server.ip` do not alter it.
     */
    val address: String? = server?.ip
}
