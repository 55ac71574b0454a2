// Stand-in for Minecraft's model part (host class, not rebuilt; no renderer): its pivot, rotation (radians),
// scale, visibility and named children.
package net.minecraft.client.model.geom

class ModelPart(val children: Map<String, ModelPart> = emptyMap()) {
    @JvmField var x = 0f
    @JvmField var y = 0f
    @JvmField var z = 0f
    @JvmField var xRot = 0f
    @JvmField var yRot = 0f
    @JvmField var zRot = 0f
    @JvmField var xScale = 1f
    @JvmField var yScale = 1f
    @JvmField var zScale = 1f
    @JvmField var visible = true

    private var initialPose = PartPose.ZERO

    /** The pose the part was built with, which a reset returns it to. */
    fun getInitialPose(): PartPose = initialPose
    fun setInitialPose(pose: PartPose) {
        initialPose = pose
    }

    fun getChild(name: String): ModelPart = children[name] ?: throw NoSuchElementException("Can't find part $name")

    fun setPos(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    /** Moves [poseStack] to this part's pivot (in pixels, 16 a block), turned ZYX and scaled as the part is. */
    fun translateAndRotate(poseStack: com.mojang.blaze3d.vertex.PoseStack) {
        poseStack.translate(x / 16f, y / 16f, z / 16f)
        if (xRot != 0f || yRot != 0f || zRot != 0f) poseStack.mulPose(org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot))
        if (xScale != 1f || yScale != 1f || zScale != 1f) poseStack.last().pose().scale(xScale, yScale, zScale)
    }

    /** Intermediary name of [getInitialPose]. */
    fun method_41921(): PartPose = getInitialPose()

    /** Intermediary names of the pivot (x, y, z), rotation (x, y, z) and scale (x, y, z). */
    var field_3657: Float get() = x; set(value) { x = value }
    var field_3656: Float get() = y; set(value) { y = value }
    var field_3655: Float get() = z; set(value) { z = value }
    var field_3654: Float get() = xRot; set(value) { xRot = value }
    var field_3675: Float get() = yRot; set(value) { yRot = value }
    var field_3674: Float get() = zRot; set(value) { zRot = value }
    var field_37938: Float get() = xScale; set(value) { xScale = value }
    var field_37939: Float get() = yScale; set(value) { yScale = value }
    var field_37940: Float get() = zScale; set(value) { zScale = value }
}
