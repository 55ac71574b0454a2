package org.melmevik.polyplus.client.cosmetics.runtime

import net.minecraft.unmapped.C_22168528
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimation
import org.melmevik.polyplus.client.bedrock.model.BedrockEffectModel
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * A resolved, ready-to-render attached cosmetic: its [slot], [texture], [model],
 * optional [animation], [scale] and texture frame count.
 */
data class AttachedCosmetic(
    val id: C_22168528,
    val slot: BodySlot,
    val texture: C_22168528,
    val model: BedrockEffectModel,
    val animation: BedrockAnimation? = null,
    val scale: Float = 1f,
    /** Number of vertical frames in the texture. */
    val textureFrameCount: Int = 1,
)
