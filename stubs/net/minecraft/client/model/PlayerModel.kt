// Stand-in for Minecraft's player model (host class, not rebuilt; no renderer): the humanoid parts at their
// rest pivots (arms one pixel narrower when slim).
package net.minecraft.client.model

import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose

class PlayerModel(val slim: Boolean) : EntityModel<net.minecraft.client.renderer.entity.state.AvatarRenderState>() {
    @JvmField val head = ModelPart()
    @JvmField val hat = ModelPart()
    @JvmField val body = ModelPart()
    @JvmField val rightArm = ModelPart().apply { setPos(-5f, if (slim) 2.5f else 2f, 0f) }
    @JvmField val leftArm = ModelPart().apply { setPos(5f, if (slim) 2.5f else 2f, 0f) }
    @JvmField val rightLeg = ModelPart().apply { setPos(-1.9f, 12f, 0f) }
    @JvmField val leftLeg = ModelPart().apply { setPos(1.9f, 12f, 0f) }
    private val root = ModelPart(
        mapOf("head" to head, "hat" to hat, "body" to body, "right_arm" to rightArm, "left_arm" to leftArm, "right_leg" to rightLeg, "left_leg" to leftLeg),
    )

    init {
        for (part in root.children.values) part.setInitialPose(PartPose(part.x, part.y, part.z, 0f, 0f, 0f))
    }

    override fun root(): ModelPart = root

    /** Poses the parts for [state] (intermediary name of setupAnim); the stand-in animates nothing, so they stay as they are. */
    fun method_62110(state: net.minecraft.client.renderer.entity.state.AvatarRenderState) {}

    /** Intermediary names of the parts and of [root]. */
    val field_3398: ModelPart get() = head
    val field_3394: ModelPart get() = hat
    val field_3391: ModelPart get() = body
    val field_3401: ModelPart get() = rightArm
    val field_27433: ModelPart get() = leftArm
    val field_3392: ModelPart get() = rightLeg
    val field_3397: ModelPart get() = leftLeg
    fun method_63512(): ModelPart = root()
}
