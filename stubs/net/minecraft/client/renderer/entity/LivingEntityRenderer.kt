// Stand-in for Minecraft's living entity renderer (host class, not rebuilt; no renderer): its overlay
// coordinates, the white flash and the red hurt tint, its layers, and whether an entity's name tag shows
// (the stand-in's rule: a visible entity that isn't the player's own).
package net.minecraft.client.renderer.entity

import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState
import net.minecraft.client.renderer.texture.OverlayTexture
import org.melmevik.polyplus.mixin.client.cosmetics.LivingEntityRendererInvoker

abstract class LivingEntityRenderer : LivingEntityRendererInvoker {
    /** The renderer's layers, drawn over its model in the order they were added (the game's Mixin gives it the invoker). */
    private val layers = ArrayList<RenderLayer<*, *>>()

    fun addLayer(layer: RenderLayer<*, *>): Boolean = layers.add(layer)

    override fun `polyplus$invokeAddLayer`(layer: RenderLayer<*, *>): Boolean = addLayer(layer)

    override fun `polyplus$layers`(): MutableList<RenderLayer<*, *>> = layers

    open fun shouldShowName(entity: net.minecraft.world.entity.LivingEntity, distanceToCameraSq: Double): Boolean =
        entity !== net.minecraft.client.Minecraft.getInstance().player && !entity.isInvisible()

    /** Intermediary name of [shouldShowName]. */
    fun method_4055(entity: net.minecraft.world.entity.LivingEntity, distanceToCameraSq: Double): Boolean = shouldShowName(entity, distanceToCameraSq)

    companion object {
        @JvmStatic
        fun getOverlayCoords(state: LivingEntityRenderState, whiteOverlayProgress: Float): Int =
            OverlayTexture.pack((whiteOverlayProgress * 15f).toInt(), if (state.hasRedOverlay) 3 else 10)

        /** Intermediary name of [getOverlayCoords]. */
        @JvmStatic
        fun method_23622(state: LivingEntityRenderState, whiteOverlayProgress: Float): Int = getOverlayCoords(state, whiteOverlayProgress)
    }
}
