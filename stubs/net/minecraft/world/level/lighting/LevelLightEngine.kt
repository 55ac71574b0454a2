// Stand-in for Minecraft's light engine (host class, not rebuilt): nothing is computed here; it
// keeps the light data handed to it per section (sky and block), which the level reads back.
package net.minecraft.world.level.lighting

import net.minecraft.core.SectionPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.chunk.DataLayer

class LevelLightEngine {
    private val layers = LightLayer.entries.associateWith { LayerListener() }

    fun hasLightWork(): Boolean = false

    fun runLightUpdates(): Int = 0

    fun getLayerListener(layer: LightLayer): LayerListener = layers.getValue(layer)

    /** Sets (or, with null, drops) the light of [layer] in [section]. */
    fun queueSectionData(layer: LightLayer, section: SectionPos, data: DataLayer?) {
        val sections = layers.getValue(layer).sections
        if (data == null) sections.remove(section) else sections[section] = data
    }

    class LayerListener {
        internal val sections = HashMap<SectionPos, DataLayer>()

        fun getDataLayerData(section: SectionPos): DataLayer? = sections[section]
    }
}
