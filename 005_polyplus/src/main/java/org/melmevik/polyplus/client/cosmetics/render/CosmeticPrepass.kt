/*
 * Poses each eligible player's model ahead of the entity pass and hands it to collectCosmetics.
 * The public collect filters the entity list down to class_742 players that collect cosmetics, are
 * not emoting, and whose class_1007 renderer carries CosmeticRenderLayer. For each of them, the
 * private collect builds a render state and moves the shared poseStack to the player's
 * interpolated position relative to the camera. It then applies the renderer's rotations and
 * scaling, animates the model while EmoteLayerPose holds the pose, and collects. One poseStack
 * serves every player, so each push must be matched by a pop before the next entity.
 */
package org.melmevik.polyplus.client.cosmetics.render

import kotlin.jvm.JvmStatic
import net.minecraft.class_1007
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_4050
import net.minecraft.class_4184
import net.minecraft.class_4587
import net.minecraft.class_742
import net.minecraft.class_9779
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.playback.EmoteLayerPose
import org.melmevik.polyplus.mixin.client.cosmetics.LivingEntityPoseInvoker
import org.melmevik.polyplus.mixin.client.cosmetics.LivingEntityRendererInvoker
import org.slf4j.LoggerFactory

/**
 * Collects the cosmetics of players whose renderer carries [CosmeticRenderLayer] ahead of the entity
 * pass: the model is posed the way the player renderer poses it, then its cosmetics are collected.
 */
object CosmeticPrepass {
    private val logger = LoggerFactory.getLogger("polyplus/cosmetics")
    /**
     * Reused across all players and calls; it only stays usable because every push in the loop is
     * paired with a pop in finally.
     */
    private val poseStack = class_4587()

    @JvmStatic
    fun collect(camera: class_4184, deltaTracker: class_9779, entities: List<class_1297>) {
        // Runs before the level check, so it happens even when the method returns without
        // collecting anything.
        CosmeticView.exitEntity()
        val mc = class_310.method_1551()
        val level = mc.field_1687 ?: return
        val dispatcher = mc.method_1561()
        val camPos = camera.method_19326()
        // Looked up once per call; the loop asks it per entity whether that entity's partial tick
        // is frozen.
        val ticks = level.method_54719()
        for (entity in entities) {
            if (entity !is class_742 || !entity.collectsCosmetics()) continue
            // Players that are currently emoting are skipped.
            if ((entity as PlayerEmotesAccess).`polyplus$emoteController`().isActive) continue
            val renderer = dispatcher.method_3953(entity) as? class_1007 ?: continue
            if (!wearsLayer(renderer)) continue
            // On a fresh entity the previous position is pinned to the current one, so interpolation
            // does not start from an unset position.
            if (entity.field_6012 == 0) {
                entity.field_6038 = entity.method_23317()
                entity.field_5971 = entity.method_23318()
                entity.field_5989 = entity.method_23321()
            }
            // Each entity can get a different partialTick, because the flag passed is the negation
            // of ticks.method_54746 for that entity.
            val partialTick = deltaTracker.method_60637(!ticks.method_54746(entity))
            // Both method_22903 calls are undone by the two method_22909 calls in finally, so a
            // throwing player leaves the stack at the depth the next one expects.
            poseStack.method_22903()
            poseStack.method_22903()
            try {
                collect(entity, renderer, partialTick, camPos)
            } catch (e: RuntimeException) {
                // A failure here must not abort the entity pass that follows.
                logger.debug("Skipped collecting a wearer's cosmetics before the entity pass", e)
            } finally {
                poseStack.method_22909()
                poseStack.method_22909()
            }
        }
    }

    private fun collect(
        player: class_742,
        renderer: class_1007,
        partialTick: Float,
        camera: class_243,
    ) {
        val state = renderer.method_62425(player, partialTick)
        // When field_53542 is set, the method returns before any transform or animation, so this
        // player gets no cosmetics.
        if (state.field_53542) return

        val offset = renderer.method_23206(state)
        // Each axis interpolates from the previous to the current position by partialTick,
        // subtracts the camera and adds the renderer's offset; e.g. previous x 10, current x 12,
        // partialTick 0.25, camera x 11 and offset 0 give 10.5 − 11 = −0.5.
        poseStack.method_22904(
            class_3532.method_16436(partialTick.toDouble(), player.field_6038, player.method_23317()) - camera.field_1352 + offset.field_1352,
            class_3532.method_16436(partialTick.toDouble(), player.field_5971, player.method_23318()) - camera.field_1351 + offset.field_1351,
            class_3532.method_16436(partialTick.toDouble(), player.field_5989, player.method_23321()) - camera.field_1350 + offset.field_1350,
        )
        // The shift happens only in the class_4050.field_18078 pose with a known direction; e.g.
        // direction x 1 and field_53331 1.6 give eyeHeight 1.5 and an x shift of −1.5.
        if (state.method_62613(class_4050.field_18078)) {
            state.field_53463?.let { direction ->
                val eyeHeight = state.field_53331 - 0.1f
                poseStack.method_46416(-direction.method_10148() * eyeHeight, 0.0f, -direction.method_10165() * eyeHeight)
            }
        }
        // The order of the scale, rotation, flip, renderer-scale and offset steps below mirrors
        // the player renderer's own posing, so reordering them would misplace the collected
        // cosmetics.
        val scale = state.field_53453
        poseStack.method_22905(scale, scale, scale)
        val pose = renderer as LivingEntityPoseInvoker
        pose.`polyplus$setupRotations`(state, poseStack, state.field_53446, scale)
        poseStack.method_22905(-1.0f, -1.0f, 1.0f)
        pose.`polyplus$scale`(state, poseStack)
        poseStack.method_46416(0.0f, -1.501f, 0.0f)

        val model = renderer.method_4038()
        // The current pose matrix is held while the model animates, and released afterwards.
        EmoteLayerPose.hold(poseStack.method_23760().method_23761())
        try {
            model.method_62110(state)
        } finally {
            EmoteLayerPose.release()
        }
        // This runs after the animation and the release, so it sees the animated model and the
        // fully posed poseStack.
        collectCosmetics(poseStack, state, model)
    }

    private fun wearsLayer(renderer: class_1007): Boolean =
        (renderer as LivingEntityRendererInvoker).`polyplus$layers`().any { it is CosmeticRenderLayer }
}
