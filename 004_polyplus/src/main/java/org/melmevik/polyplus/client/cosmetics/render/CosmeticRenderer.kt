package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.unmapped.C_06682593
import org.melmevik.polyplus.client.bedrock.playback.BedrockAnimationPlayback
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.playback.CosmeticPlayback
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext
import org.melmevik.polyplus.client.render.PoseStack

/**
 * Emits the [BedrockAttachedModelRenderer] draw calls for one player's
 * [CosmeticEquipment] — sampling each entry's animation from its time since
 * `startTimeMs`, and resolving particle auras to the owner's tint.
 */
internal object CosmeticRenderer {

    // Pushes back-slot cosmetics outwards when a chestplate is worn.
    private const val CHESTPLATE_BACK_OFFSET = 3f / 32f

    private const val TICKS_PER_TEXTURE_FRAME = 4f

    fun render(
        poseStack: PoseStack,
        lightCoords: Int,
        renderContext: PlayerRenderContext,
        playerModel: C_06682593,
        equipment: CosmeticEquipment,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>
    ) {
        // Cosmetics of invisible players aren't drawn.
        if (renderContext.isInvisible) return
        BedrockAttachedModelRenderer.render(poseStack, lightCoords, 0, playerModel, draws(equipment, renderContext, particleColor, chestplateEquipped, hiddenSlots))
    }

    /**
     * Draw calls keep the order of equipped(), with filtered entries dropped.
     */
    private fun draws(
        equipment: CosmeticEquipment,
        renderContext: PlayerRenderContext,
        particleColor: Int?,
        chestplateEquipped: Boolean,
        hiddenSlots: Set<BodySlot>
    ): List<BedrockAttachedModelRenderer.DrawCall> =
        equipment.equipped()
            .filter {
                // Skip hidden slots and cosmetics whose texture isn't registered.
                it.cosmetic.slot !in hiddenSlots && RemoteTextures.isRegistered(it.cosmetic.texture)
            }
            .map { entry ->
                val tinted = entry.cosmetic.slot == BodySlot.Aura && particleColor != null
                // -1 has every bit set, so its alpha is 0xFF and untinted entries are never drawn
                // translucent.
                val tint = if (tinted) particleColor!! else -1
                val entryScale = entry.cosmetic.scale
                // A tint with alpha below 0xFF is drawn translucent.
                val tintAlpha = tint ushr 24
                // Animated textures stack their frames vertically; the frame advances every
                // TICKS_PER_TEXTURE_FRAME ticks since the entry started and wraps around.
                val frameCount = entry.cosmetic.textureFrameCount
                // Single-frame textures always use frame 0 without reading the animation clock.
                val frameIndex = if (frameCount > 1) {
                    val frameStep = (BedrockAnimationPlayback.elapsedTicksSince(entry.startTimeMs) / TICKS_PER_TEXTURE_FRAME).toInt()
                    // floorMod keeps the index in [0, frameCount) even if the step is negative.
                    // For example, 13 elapsed ticks gives step 3, which is frame 0 of 3.
                    Math.floorMod(frameStep, frameCount)
                } else 0
                // Only the Backpack slot is offset, and only when a chestplate is worn.
                val backOffset = if (chestplateEquipped && entry.cosmetic.slot == BodySlot.Backpack) {
                    CHESTPLATE_BACK_OFFSET
                } else 0f
                // The last two arguments are the frame's height fraction and start fraction. With
                // 4 frames at index 2, they are 0.25 and 0.5.
                BedrockAttachedModelRenderer.DrawCall(
                    entry.cosmetic.model,
                    entry.cosmetic.texture,
                    CosmeticPlayback.sample(entry.cosmetic, entry.startTimeMs, renderContext),
                    1f,
                    tint,
                    tinted && tintAlpha != 0xFF,
                    backOffset,
                    entryScale,
                    1f / frameCount,
                    frameIndex.toFloat() / frameCount
                )
            }
}
