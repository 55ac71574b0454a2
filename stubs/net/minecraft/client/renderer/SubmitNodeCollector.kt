// Stand-in for Minecraft's collector of a frame's render submissions (host class, not rebuilt; no GPU):
// what render layers hand their draws to.
package net.minecraft.client.renderer

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.geom.ModelPart

interface SubmitNodeCollector {
    /** Queues [part] for drawing at [poseStack]'s top. */
    fun submitModelPart(part: ModelPart, poseStack: PoseStack, light: Int)
}
