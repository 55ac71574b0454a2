// Stand-in for Minecraft's "Direct Connection" screen (host class, not rebuilt): the server data
// the typed address goes into and the callback that joins (true) or cancels (false).
package net.minecraft.client.gui.screens

import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component

open class DirectJoinServerScreen(
    private val lastScreen: Screen?,
    private val callback: BooleanConsumer,
    private val serverData: ServerData,
) : Screen(Component.translatable("selectServer.direct")) {
    override fun onClose() = callback.accept(false)
}
