package org.melmevik.polyplus.client.bedrock.render

import net.minecraft.unmapped.C_06682593
import net.minecraft.unmapped.C_22168528
import org.melmevik.polyplus.client.bedrock.model.BedrockEffectModel
import org.melmevik.polyplus.client.bedrock.playback.BoneTransform
import org.melmevik.polyplus.client.render.PoseStack
import org.melmevik.polyplus.client.render.VertexConsumer

/**
 * Renders Bedrock effect models attached to bones of the player model.
 */
object BedrockAttachedModelRenderer {

    /** One model to draw this frame, with its frame's bone pose and draw state. */
    data class DrawCall(
        val model: BedrockEffectModel,
        val texture: C_22168528,
        val sample: Map<String, BoneTransform>,
        val poseWeight: Float,
        val color: Int = -1,
        val translucent: Boolean = false,
        val backOffset: Float = 0f,
        val scale: Float = 1f,
        val textureVScale: Float = 1f,
        val textureVOffset: Float = 0f,
    )

    /**
     * Reset the model first so bones can't accumulate across draws, then re-apply
     * the sampled pose if there is one.
     */
    private fun prepare(draw: DrawCall) {
        draw.model.resetPose()
        /**
         * An empty sample leaves the model in its reset pose.
         */
        if (draw.sample.isNotEmpty()) draw.model.applyPose(draw.sample, draw.poseWeight)
    }

    /**
     * For each draw and each of its model's attachments: move to the attach bone's
     * chain on [playerModel], apply the draw's back offset and scale, then render the
     * attachment's root bone.
     */
    fun render(
        poseStack: PoseStack, lightCoords: Int, overlayCoords: Int,
        playerModel: C_06682593,
        draws: Iterable<DrawCall>,
    ) {
        for (draw in draws) {
            prepare(draw)
            // Texture and translucency are set per draw, so all of a draw's attachments share one
            // buffer.
            VertexConsumer.draw(draw.texture, draw.translucent) { buffer ->
                for (attachment in draw.model.attachments) {
                    // Push per attachment so each one starts from the caller's pose, and no bone
                    // chain, offset or scale carries into the next attachment or draw.
                    poseStack.pushPose()
                    attachment.attachBone.translateAndRotateChain(playerModel, poseStack)
                    // The offset is applied before the scale, so it is not scaled. A backOffset of
                    // 2 stays 2 units even with a scale of 0.5.
                    if (draw.backOffset != 0f) poseStack.translate(0f, 0f, draw.backOffset)
                    if (draw.scale != 1f) poseStack.scale(draw.scale, draw.scale, draw.scale)
                    attachment.rootBone.render(poseStack, buffer, lightCoords, overlayCoords, draw.color, draw.textureVScale, draw.textureVOffset)
                    poseStack.popPose()
                }
            }
        }
    }
}
