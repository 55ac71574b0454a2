package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/** Facts about the open world for the pause screen. */
object PauseWorldAccess {

    /** Whether the open world is the integrated server's. */
    val singleplayer: Boolean get() = Minecraft.getInstance().hasSingleplayerServer()

    /** The translated label for hosting the world. */
    val hostLabel: String
        get() = Component.translatable("polyplus.hostWorld").string
}
