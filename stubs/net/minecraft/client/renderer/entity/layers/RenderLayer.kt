// Stand-in for Minecraft's render layer (host class, not rebuilt): one extra pass of a renderer (capes,
// armour, held items) drawn over its parent model.
package net.minecraft.client.renderer.entity.layers

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.EntityModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.RenderLayerParent

abstract class RenderLayer<S, M : EntityModel<*>>(private val renderer: RenderLayerParent<S, M>) {
    constructor(model: M) : this(RenderLayerParent { model })

    /** The renderer's model, read when the layer draws. */
    val parentModel: M get() = renderer.getModel()

    /** Intermediary name of [parentModel]'s getter. */
    fun method_17165(): M = parentModel

    /** Draws the layer straight into [bufferSource] (the renderer's draw pass; intermediary name of render). */
    open fun method_4199(poseStack: PoseStack, bufferSource: MultiBufferSource, lightCoords: Int, state: S, yRot: Float, xRot: Float) {}

    /** Hands the layer's draws to [collector] (the renderer's submit pass). */
    open fun submit(poseStack: PoseStack, collector: SubmitNodeCollector, lightCoords: Int, state: S, yRot: Float, xRot: Float) {}
}
