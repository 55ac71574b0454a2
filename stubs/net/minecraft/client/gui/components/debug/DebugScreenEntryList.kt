// Stand-in for Minecraft's debug screen settings (host class, not rebuilt): whether the F3
// overlay is open, which F3 toggles.
package net.minecraft.client.gui.components.debug

class DebugScreenEntryList {
    private var overlayVisible = false

    fun isOverlayVisible(): Boolean = overlayVisible

    /** Intermediary name of [isOverlayVisible]. */
    fun method_72776(): Boolean = isOverlayVisible()

    fun toggleOverlay() {
        overlayVisible = !overlayVisible
    }
}
