// Stand-in for Minecraft's overlay (host class, not rebuilt): a full-window layer drawn over the
// screen, such as the loading overlay, that holds the input while it shows.
package net.minecraft.client.gui.screens

abstract class Overlay {
    /** Whether screens below keep ticking while it shows. */
    open fun isPauseScreen(): Boolean = false
}
