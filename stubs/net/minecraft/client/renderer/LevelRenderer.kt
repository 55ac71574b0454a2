// Stand-in for Minecraft's world renderer (host class, not rebuilt; no GL here): there are no
// chunk sections to build, so none is ever pending, and no light is computed.
package net.minecraft.client.renderer

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos

class LevelRenderer {
    fun hasRenderedAllSections(): Boolean = true

    /** Marks every section to be rebuilt; the stand-in renders no level sections, so there is nothing to redo. */
    fun allChanged() {}

    /** Intermediary name of [allChanged]. */
    fun method_3279() = allChanged()

    /** Asks for the visible sections to be updated on the next frame; no sections here, so nothing to update. */
    fun needsUpdate() {}

    /** Intermediary name of [needsUpdate]. */
    fun method_3292() = needsUpdate()

    companion object {
        /** Packed light (block << 4, sky << 20) at [pos]: no light is computed here, so open sky and no block light. */
        @JvmStatic
        fun getLightColor(level: ClientLevel, pos: BlockPos): Int = 15 shl 20

        /** Intermediary name of [getLightColor]. */
        @JvmStatic
        fun method_23794(level: ClientLevel, pos: BlockPos): Int = getLightColor(level, pos)
    }
}
