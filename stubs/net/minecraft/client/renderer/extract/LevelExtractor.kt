// Stand-in for Minecraft's world extraction step (host class, not rebuilt; no GL here): no chunk
// section is drawn, so none is counted.
package net.minecraft.client.renderer.extract

import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker

class LevelExtractor {
    private var drawnSections = 0

    fun extract(deltaTracker: DeltaTracker, camera: Camera, partialTick: Float) {
        drawnSections = 0
    }

    fun countRenderedSections(): Int = drawnSections

    /** Marks every section for a rebuild: none are kept here. */
    fun allChanged() {
        drawnSections = 0
    }

    /** Intermediary name of [allChanged]. */
    fun method_3279() = allChanged()
}
