// Stand-in for Minecraft's cape layer (host class, not rebuilt): submits the player's cape, hung from the
// back of the body.
package net.minecraft.client.renderer.entity.layers

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.state.AvatarRenderState

class CapeLayer(model: PlayerModel) : RenderLayer<AvatarRenderState, PlayerModel>(model) {
    private val cape = ModelPart().apply { setPos(0f, 0f, 2f) }

    override fun submit(poseStack: PoseStack, collector: SubmitNodeCollector, light: Int, state: AvatarRenderState, bodyRot: Float, yRot: Float) {
        poseStack.pushPose()
        cape.translateAndRotate(poseStack)
        collector.submitModelPart(cape, poseStack, light)
        poseStack.popPose()
    }
}
