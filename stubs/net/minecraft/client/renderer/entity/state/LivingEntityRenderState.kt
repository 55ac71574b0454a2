// Stand-in for Minecraft's living entity render state (host class, not rebuilt): body and head rotation
// (degrees), the red hurt tint and how fast the legs walk.
package net.minecraft.client.renderer.entity.state

open class LivingEntityRenderState : EntityRenderState() {
    @JvmField var bodyRot = 0f
    @JvmField var yRot = 0f
    @JvmField var xRot = 0f
    @JvmField var hasRedOverlay = false
    @JvmField var walkAnimationSpeed = 0f
}
