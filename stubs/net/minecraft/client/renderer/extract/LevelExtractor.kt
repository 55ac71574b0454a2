// Stand-in for Minecraft's world extraction step (host class, not rebuilt; no GL here): no chunk
// section is drawn, so none is counted. It holds the level it extracts from. With the renderer mods
// installed, each extraction asks them what the game's would: Sodium how far to search for sections,
// EntityCulling which of the level's entities it may cull, Iris (its pipeline prepared for the frame, the
// overworld's: the stand-in's levels are all overworlds) whether Distant Horizons' LODs are drawn.
package net.minecraft.client.renderer.extract

import dev.tr7zw.entityculling.util.NMSCullingHelper
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager
import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.Iris
import net.irisshaders.iris.compat.dh.DHCompat
import net.irisshaders.iris.shaderpack.DimensionId
import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel

class LevelExtractor {
    private var drawnSections = 0

    /** The level extracted from (none when no world is shown). */
    @set:JvmName("assignLevel")
    var level: ClientLevel? = null

    /** Sodium's manager of the level's sections, made when first asked. */
    val sections by lazy { RenderSectionManager(Minecraft.getInstance().options.renderDistance) }

    /** The last extraction's answers: how far Sodium searched (blocks), how many entities EntityCulling could cull, whether Iris drew DH's LODs. */
    var searchDistance = 0f
        private set
    var cullableEntities = 0
        private set
    var irisDrawsDh = false
        private set

    fun setLevel(level: ClientLevel?) {
        this.level = level
        drawnSections = 0
    }

    fun extract(deltaTracker: DeltaTracker, camera: Camera, partialTick: Float) {
        drawnSections = 0
        val loader = FabricLoader.getInstance()
        if (loader.isModLoaded("sodium")) searchDistance = sections.getSearchDistance()
        if (loader.isModLoaded("entityculling")) cullableEntities = Minecraft.getInstance().level?.entitiesForRendering()?.count { !NMSCullingHelper.ignoresCulling(it) } ?: 0
        if (loader.isModLoaded("iris")) {
            Iris.getPipelineManager().preparePipeline(DimensionId.OVERWORLD)
            irisDrawsDh = DHCompat.checkFrame() && DHCompat.hasRenderingEnabled()
        }
    }

    fun countRenderedSections(): Int = drawnSections

    /** Marks every section for a rebuild: none are kept here. */
    fun allChanged() {
        drawnSections = 0
    }

    /** Intermediary name of [allChanged]. */
    fun method_3279() = allChanged()
}
