// Stand-in for Minecraft's light engine (host class, not rebuilt): nothing is computed here; it
// keeps the light data handed to it per section (sky and block; the block layer is the
// BlockLightEngine), which the level reads back, the
// columns light is on for and the sections that hold only air.
package net.minecraft.world.level.lighting

import net.minecraft.core.SectionPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.chunk.DataLayer

class LevelLightEngine(
    /** One above the highest section that holds light (the level's top section + 2). */
    val maxLightSection: Int = 22,
) {
    private val layers = LightLayer.entries.associateWith { if (it == LightLayer.BLOCK) BlockLightEngine() else LayerListener() }
    private val enabled = HashSet<net.minecraft.world.level.ChunkPos>()
    private val airOnly = HashSet<SectionPos>()

    /** Turns light on (or off) for the column at [pos]. */
    fun setLightEnabled(pos: net.minecraft.world.level.ChunkPos, enabled: Boolean) {
        if (enabled) this.enabled += pos else this.enabled -= pos
    }

    fun isLightEnabled(pos: net.minecraft.world.level.ChunkPos): Boolean = pos in enabled

    /** Notes whether [section] holds only air. */
    fun updateSectionStatus(section: SectionPos, onlyAir: Boolean) {
        if (onlyAir) airOnly += section else airOnly -= section
    }

    fun hasLightWork(): Boolean = false

    /** Queues [pos] for relighting after its block changed: the stand-in computes no light. */
    fun checkBlock(pos: net.minecraft.core.BlockPos) {}

    /** Intermediary name of [checkBlock]. */
    fun method_15513(pos: net.minecraft.core.BlockPos) = checkBlock(pos)

    fun runLightUpdates(): Int = 0

    fun getLayerListener(layer: LightLayer): LayerListener = layers.getValue(layer)

    /** Intermediary name of [getLayerListener]. */
    fun method_15562(layer: LightLayer): LayerListener = getLayerListener(layer)

    /** Sets (or, with null, drops) the light of [layer] in [section]. */
    fun queueSectionData(layer: LightLayer, section: SectionPos, data: DataLayer?) {
        val sections = layers.getValue(layer).sections
        if (data == null) sections.remove(section) else sections[section] = data
    }

    open class LayerListener {
        internal val sections = HashMap<SectionPos, DataLayer>()

        fun getDataLayerData(section: SectionPos): DataLayer? = sections[section]
    }
}
