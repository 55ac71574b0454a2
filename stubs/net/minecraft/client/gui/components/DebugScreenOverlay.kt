// Stand-in for Minecraft's debug screen (host class, not rebuilt): whether it shows, which the F3
// overlay's visibility decides; it draws nothing.
package net.minecraft.client.gui.components

import net.minecraft.client.Minecraft

class DebugScreenOverlay(private val minecraft: Minecraft) {
    fun showDebugScreen(): Boolean = minecraft.debugEntries.isOverlayVisible()

    /** Intermediary name of [showDebugScreen]. */
    fun method_53536(): Boolean = showDebugScreen()
}
