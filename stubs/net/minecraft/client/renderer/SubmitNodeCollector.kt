// Stand-in for Minecraft's collector of a frame's render submissions (host class, not rebuilt; no GPU):
// what render layers hand their draws to, in orders.
package net.minecraft.client.renderer

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.model.geom.ModelPart

interface SubmitNodeCollector : OrderedSubmitNodeCollector {
    /** Queues [part] for drawing at [poseStack]'s top. */
    fun submitModelPart(part: ModelPart, poseStack: PoseStack, light: Int)

    /** The submissions drawn in [order] (lower first). */
    fun order(order: Int): OrderedSubmitNodeCollector

    /** Draws its own vertices when the frame's submissions are drawn. */
    fun interface CustomGeometryRenderer {
        fun render(pose: PoseStack.Pose, buffer: VertexConsumer)
    }
}
