// Stand-in for Minecraft's ordered submission collector (host class, not rebuilt; no GPU): what a frame's
// draws of one order go to.
package net.minecraft.client.renderer

import com.mojang.blaze3d.vertex.PoseStack

interface OrderedSubmitNodeCollector {
    /** Queues [renderer]'s own vertices, drawn with [type] at [pose]'s top. */
    fun submitCustomGeometry(pose: PoseStack, type: RenderType, renderer: SubmitNodeCollector.CustomGeometryRenderer)

    /** Queues [model], posed for [state], drawn with [type] at [poseStack]'s top in [color] (ARGB). */
    fun submitModel(
        model: net.minecraft.client.model.EntityModel<*>,
        state: Any,
        poseStack: PoseStack,
        type: RenderType,
        light: Int,
        overlay: Int,
        color: Int,
        sprite: Any?,
        outlineColor: Int,
    )
}
