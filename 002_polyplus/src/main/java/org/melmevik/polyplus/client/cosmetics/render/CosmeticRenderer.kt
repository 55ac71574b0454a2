/*
 * Turns a player's equipped cosmetics into draw calls for the attached-model renderer. submit
 * returns early for invisible players; otherwise draws drops hidden or not-yet-registered
 * cosmetics and sets each one's tint, translucency, backpack offset, animation sample and texture
 * frame.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import org.melmevik.polyplus.client.bedrock.playback.BedrockAnimationPlayback
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.playback.CosmeticPlayback
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext

object CosmeticRenderer {

    fun submit(
        poseStack: PoseStack,
        submitNodeCollector: SubmitNodeCollector,
        lightCoords: Int,
        state: AvatarRenderState,
        playerModel: PlayerModel,
        equipment: CosmeticEquipment,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
    ) {
        val context = PlayerRenderContext.from(state)
        if (context.isInvisible) {
            return
        }

        // The 0.0f white-overlay amount means only the state's own red hurt tint can change the
        // overlay.
        val overlayCoords = LivingEntityRenderer.getOverlayCoords(state, 0.0f)
        val draws = draws(equipment, context, particleColor, chestplateEquipped, hiddenSlots)
        BedrockAttachedModelRenderer.submit(poseStack, submitNodeCollector, lightCoords, overlayCoords, playerModel, draws)
    }

    /**
     * Cosmetics in a hidden slot, or whose texture RemoteTextures has not registered yet, are
     * skipped rather than drawn; the rest keep the order of equipment.equipped().
     */
    private fun draws(
        equipment: CosmeticEquipment,
        context: PlayerRenderContext,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>,
    ): List<BedrockAttachedModelRenderer.DrawCall> =
        equipment.equipped()
            .filter { cosmetic -> cosmetic.cosmetic.slot !in hiddenSlots && RemoteTextures.isRegistered(cosmetic.cosmetic.texture) }
            .map { equippedCosmetic ->
                val tinted = equippedCosmetic.cosmetic.slot == BodySlot.Aura && particleColor != null
                // Only an Aura with a particle color is tinted; -1 has every bit set, so it is
                // opaque white and leaves texture colors unchanged.
                val tint = if (tinted) particleColor!! else -1
                // The top byte is alpha: 0x80FF0000 gives 0x80 and draws translucent, while
                // 0xFFFF0000 stays opaque.
                val translucent = tinted && (tint ushr 24) != 0xFF
                val chestplateAdjustment = if (chestplateEquipped && equippedCosmetic.cosmetic.slot == BodySlot.Backpack) CHESTPLATE_BACK_OFFSET else 0.0f
                val frameCount = equippedCosmetic.cosmetic.textureFrameCount
                val texV = if (frameCount > 1) {
                    // Each frame lasts TICKS_PER_TEXTURE_FRAME ticks, and floorMod keeps the index
                    // in 0 until frameCount. For example, 3 frames and 25 elapsed ticks give 6
                    // frames and index 0, so the V scale is 1/3 and the offset is 0.
                    val elapsedFrames = (BedrockAnimationPlayback.elapsedTicksSince(equippedCosmetic.startTimeMs) / TICKS_PER_TEXTURE_FRAME).toInt()
                    Math.floorMod(elapsedFrames, frameCount)
                } else {
                    0
                }
                BedrockAttachedModelRenderer.DrawCall(
                    definition = equippedCosmetic.cosmetic.model,
                    texturePath = equippedCosmetic.cosmetic.texture,
                    sample = CosmeticPlayback.sample(equippedCosmetic.cosmetic, equippedCosmetic.startTimeMs, context),
                    alpha = 1.0f,
                    color = tint,
                    translucent = translucent,
                    chestplateOffsetZ = chestplateAdjustment,
                    scale = equippedCosmetic.cosmetic.scale,
                    textureVScale = 1.0f / frameCount.toFloat(),
                    textureVOffset = texV.toFloat() / frameCount.toFloat(),
                )
            }

    private const val CHESTPLATE_BACK_OFFSET = 0.09375f
    private const val TICKS_PER_TEXTURE_FRAME = 4.0f
}
