// Stand-in for Minecraft's world renderer (host class, not rebuilt; no GL here): there are no
// chunk sections to build, so none is ever pending, and no light is computed; its entity pass (the
// entities in view, drawn into a buffer source) is where mods draw their own things among the entities, and each
// frame runs MixinPetRender's hooks at the head of the collection and the end of the drawing, as the merged game would.
// Its level pass draws nothing either, but runs the installed mods' part of it: RenderScale's scaled target
// around it, Distant Horizons' LODs of the level.
package net.minecraft.client.renderer

import com.seibel.distanthorizons.core.api.internal.ClientApi
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import dev.zelo.renderscale.RenderScale
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.core.BlockPos
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.melmevik.polyplus.mixin.client.pets.MixinPetRender
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class LevelRenderer {
    /** Draws the client's level (nothing here) and its entities: into RenderScale's target, with DH's LODs, while those mods are installed. */
    fun renderLevel() {
        val loader = FabricLoader.getInstance()
        val scale = RenderScale.INSTANCE.takeIf { loader.isModLoaded("renderscale") }
        scale?.updateDynamicScale()
        scale?.setShouldScale(true)
        val level = Minecraft.getInstance().level
        if (level != null && loader.isModLoaded("distanthorizons")) ClientApi.renderLods(object : ILevelWrapper { override val wrappedMcObject: Any = level })
        if (level != null) renderEntityPass()
        scale?.setShouldScale(false)
    }

    /** MixinPetRender as merged into this renderer: its shadowed level is the one drawn. */
    private val petHooks = MixinPetRender()

    /** The frame's entity pass: the entities in the camera's frustum, drawn into the main buffer source. */
    private fun renderEntityPass() {
        val minecraft = Minecraft.getInstance()
        val camera = minecraft.gameRenderer.mainCamera()
        val frustum = Frustum(Matrix4f().rotation(Quaternionf(camera.rotation()).conjugate()), camera.createProjectionMatrixForCulling(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)))
        camera.position().let { frustum.prepare(it.x, it.y, it.z) }
        val entities = ArrayList<net.minecraft.world.entity.Entity>()
        collectVisibleEntities(camera, frustum, entities)
        val buffers = minecraft.renderBuffers().bufferSource()
        renderEntities(com.mojang.blaze3d.vertex.PoseStack(), buffers, camera, minecraft.getDeltaTracker(), entities)
        buffers.endBatch()
    }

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
        MixinHandlers.call(petHooks, "polyplus\$capturePetFrustum", camera, frustum, into, CallbackInfoReturnable<Boolean>("collectVisibleEntities", true))
        net.minecraft.client.Minecraft.getInstance().level?.entitiesForRendering()?.filterTo(into) { frustum.isVisible(it.boundingBox) }
        return false
    }

    /** Draws [entities] into [buffers] (the stand-in has no entity renderers: nothing to draw), then the pets. */
    fun renderEntities(
        poseStack: com.mojang.blaze3d.vertex.PoseStack,
        buffers: MultiBufferSource.BufferSource,
        camera: net.minecraft.client.Camera,
        deltaTracker: net.minecraft.client.DeltaTracker,
        entities: List<net.minecraft.world.entity.Entity>,
    ) {
        MixinHandlers.shadowing(petHooks, "field_4085" to Minecraft.getInstance().level)
        MixinHandlers.call(petHooks, "polyplus\$renderPets", poseStack, buffers, camera, deltaTracker, entities, CallbackInfo("renderEntities", false))
    }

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
