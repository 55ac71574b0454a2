/*
 * Draws pet entities from their definitions, building one BedrockStandaloneModel per definition id
 * and reusing it on every frame. The visibility check hides the viewer's own pet when a client
 * field is zero. Other players' pets are shown only when their owner is loaded and passes a check
 * against the viewer. The render step blends two sampled poses, picks a texture frame and draws
 * every model root.
 */
package org.melmevik.polyplus.client.pets

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_32232284
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_53593123
import net.minecraft.unmapped.C_93187338
import org.joml.Quaternionf
import org.melmevik.polyplus.client.bedrock.model.BedrockStandaloneModel
import org.melmevik.polyplus.client.render.PoseStack
import org.melmevik.polyplus.client.render.VertexConsumer
import org.melmevik.polyplus.client.utils.rotateBy

class PetEntityRenderer(dispatcher: C_32232284) : C_53593123<PetEntity>(dispatcher) {

    /**
     * Definitions that share an id share the model built from the first geometry seen.
     */
    private val modelCache = ConcurrentHashMap<Int, BedrockStandaloneModel>()
    /**
     * One map, reused by samplePose for every pet this renderer draws.
     */
    private val molangVariables = mutableMapOf<String, Float>()

    override fun m_01263179(entity: PetEntity): C_22168528 =
        entity.definition?.texture ?: FALLBACK_TEXTURE

    override fun m_89292465(
        entity: PetEntity, view: C_93187338,
        cameraX: Double, cameraY: Double, cameraZ: Double,
    ): Boolean {

        val mc = Minecraft.m_20213497()
        val isOwnPet = entity.ownerUuid == mc.f_28396371?.m_90846921()
        if (mc.f_58088711.f_33865429 == 0 && isOwnPet) return false

        if (!super.m_89292465(entity, view, cameraX, cameraY, cameraZ)) return false

        if (!isOwnPet) {
            val viewer = mc.f_28396371
            val owner = entity.ownerEntity()

            if (viewer == null || owner == null || !viewer.m_52308176(owner)) return false
        }
        return true
    }

    override fun m_58971924(
        entity: PetEntity, dx: Double, dy: Double, dz: Double,
        yaw: Float, tickDelta: Float,
    ) {
        val definition = entity.definition ?: return

        val model = modelCache.getOrPut(definition.id) {
            BedrockStandaloneModel.build(definition.geometry)
        }

        val poseStack = PoseStack()
        poseStack.translate(dx.toFloat(), dy.toFloat(), dz.toFloat())
        // Mirrors X and Y but keeps Z, all at the definition's scale.
        poseStack.scale(-definition.scale, -definition.scale, definition.scale)

        // Yaw 90 becomes a 270 degree turn about Y.
        val bodyYaw = Quaternionf().rotationY(Math.toRadians(180.0 + yaw).toFloat())
        rotateBy(poseStack, bodyYaw)
        model.resetPose()

        val pose = samplePose(entity, definition, tickDelta, molangVariables)
        // With no target pose, the source gets full weight. Otherwise the weights are 1-blend and
        // blend, so blend 0.25 gives 0.75 and 0.25.
        if (pose.to.isEmpty()) {
            model.applyPose(pose.from, 1f)
        } else {
            model.applyPose(pose.from, 1f - pose.blend)
            model.applyPose(pose.to, pose.blend)
        }

        val frameCount = definition.textureFrameCount
        val vScale = 1f / frameCount
        // Each frame lasts 4 ticks. With 3 frames, tickCount 20 gives 20/4=5 and 5%3=2, so the
        // offset is 2/3 and vScale 1/3 selects one strip.
        val vOffset = if (frameCount > 1) {
            ((entity.tickCount / 4) % frameCount).toFloat() / frameCount
        } else 0f

        val packedLight = if (entity.m_52552341()) 0xF000F0 else entity.m_81920515(tickDelta)

        C_37925375.m_96682108()
        C_37925375.m_64123799()
        C_37925375.m_65692258()

        VertexConsumer.draw(definition.texture, shaded = false) { vb ->
            for (root in model.roots) {
                root.render(poseStack, vb, packedLight, 0, vScale = vScale, vOffset = vOffset)
            }
        }

        C_37925375.m_73776498()
        C_37925375.m_15324905()
    }
}
