// Stand-in for Minecraft's world renderer (host class, not rebuilt; no GL here): there are no
// chunk sections to build, so none is ever pending, and no light is computed; its entity pass (the
// entities in view, drawn into a buffer source) is where mods draw their own things among the entities.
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

    /** Legacy (hashed) name of [allChanged]. */
    fun m_12518137() = allChanged()

    /** Legacy (hashed) name of [needsUpdate]. */
    fun m_75387701() = needsUpdate()

    companion object {
        /** Packed light (block << 4, sky << 20) at [pos]: no light is computed here, so open sky and no block light. */
        @JvmStatic
        fun getLightColor(level: ClientLevel, pos: BlockPos): Int = 15 shl 20

        /** Intermediary name of [getLightColor]. */
        @JvmStatic
        fun method_23794(level: ClientLevel, pos: BlockPos): Int = getLightColor(level, pos)
    }

    /** Adds the level's entities in view of [frustum] to [into]; whether any is glowing (none here). */
    fun collectVisibleEntities(camera: net.minecraft.client.Camera, frustum: net.minecraft.client.renderer.culling.Frustum, into: MutableList<net.minecraft.world.entity.Entity>): Boolean {
        net.minecraft.client.Minecraft.getInstance().level?.entitiesForRendering()?.filterTo(into) { frustum.isVisible(it.boundingBox) }
        return false
    }

    /** Draws [entities] into [buffers] (the stand-in has no entity renderers: nothing to draw). */
    fun renderEntities(
        poseStack: com.mojang.blaze3d.vertex.PoseStack,
        buffers: MultiBufferSource.BufferSource,
        camera: net.minecraft.client.Camera,
        deltaTracker: net.minecraft.client.DeltaTracker,
        entities: List<net.minecraft.world.entity.Entity>,
    ) {}

    /** Intermediary names of [collectVisibleEntities] and [renderEntities]. */
    fun method_62211(camera: net.minecraft.client.Camera, frustum: net.minecraft.client.renderer.culling.Frustum, into: MutableList<net.minecraft.world.entity.Entity>): Boolean =
        collectVisibleEntities(camera, frustum, into)

    fun method_62207(
        poseStack: com.mojang.blaze3d.vertex.PoseStack,
        buffers: MultiBufferSource.BufferSource,
        camera: net.minecraft.client.Camera,
        deltaTracker: net.minecraft.client.DeltaTracker,
        entities: List<net.minecraft.world.entity.Entity>,
    ) = renderEntities(poseStack, buffers, camera, deltaTracker, entities)
}
