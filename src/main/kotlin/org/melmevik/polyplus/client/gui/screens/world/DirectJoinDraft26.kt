/*
 * Adapts a vanilla direct-join server screen to DirectJoinDraft. It reads the remembered address
 * from the game options and reaches the screen's server data and result callback through a mixin
 * accessor.
 */
package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.DirectJoinServerScreen
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.melmevik.polyplus.mixin.client.access.WorldDirectJoinAccessor

class DirectJoinDraft26(screen: DirectJoinServerScreen) : DirectJoinDraft {
    private val mc = Minecraft.getInstance()
    private val access = screen as WorldDirectJoinAccessor

    override val lastAddress: String get() = mc.options.lastMpIp

    override fun isValid(address: String): Boolean = ServerAddress.isValidAddress(address)

    /**
     * The address is written to the server data and saved as the last used address before the
     * callback receives true, so the join uses the new address.
     */
    override fun join(address: String) {
        access.polyplusServerData().ip = address
        mc.options.lastMpIp = address
        mc.options.save()
        access.polyplusCallback().accept(true)
    }

    override fun cancel() {
        access.polyplusCallback().accept(false)
    }
}
