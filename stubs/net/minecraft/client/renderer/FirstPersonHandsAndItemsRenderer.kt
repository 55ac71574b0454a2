// Stand-in for Minecraft's first-person hands and held items renderer (host class, not rebuilt; no
// GL here): submits the hands at the pose stack's top for the frame.
package net.minecraft.client.renderer

import com.mojang.blaze3d.vertex.PoseStack

class FirstPersonHandsAndItemsRenderer {
    /** The pose the hands were last submitted at (the stand-in draws no models). */
    val submitted = org.joml.Matrix4f()

    fun submitHandsWithItems(partialTick: Float, poseStack: PoseStack) {
        submitted.set(poseStack.last().pose())
    }
}
