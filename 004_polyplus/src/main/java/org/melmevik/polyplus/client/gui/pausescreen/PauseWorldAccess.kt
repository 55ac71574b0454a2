package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624

/**
 * Single-player detection and the "Host world" label for the pause screen.
 * Single-player means an integrated server is present.
 */
internal object PauseWorldAccess {
    /**
     * Recomputed on every read, so no value is cached across world changes.
     */
    val singleplayer: Boolean
        get() = Minecraft.m_20213497().m_37046522() != null

    val hostLabel: String
        get() = C_38554624.m_54126296("polyplus.hostWorld")
}
