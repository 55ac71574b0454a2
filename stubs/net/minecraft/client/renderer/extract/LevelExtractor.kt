// Stand-in for Minecraft's world extraction step (host class, not rebuilt; no GL here): no chunk
// section is drawn, so none is counted. It holds the level it extracts from.
package net.minecraft.client.renderer.extract

import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.client.multiplayer.ClientLevel

class LevelExtractor {
    private var drawnSections = 0

    /** The level extracted from (none when no world is shown). */
    @set:JvmName("assignLevel")
    var level: ClientLevel? = null

    fun setLevel(level: ClientLevel?) {
        this.level = level
        drawnSections = 0
    }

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
