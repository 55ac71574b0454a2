package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.EyesLayer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.Identifier

class LobbyHerobrineLayer(renderer: RenderLayerParent<AvatarRenderState, PlayerModel>) : EyesLayer<AvatarRenderState, PlayerModel>(renderer) {
    override fun submit(
        poseStack: PoseStack,
        submitNodeCollector: SubmitNodeCollector,
        lightCoords: Int,
        state: AvatarRenderState,
        yRot: Float,
        xRot: Float
    ) {
        // Only avatars [LobbyHerobrine.shows] selects get either pass.
        if (!LobbyHerobrine.shows(state.id)) return

        // The translucent body coat goes first, then the glowing eyes in a later order.

        val bodyAlpha = LobbyHerobrine.bodyAlpha()
        val skin = LobbyHerobrine.skinTexture()
        if (state.isInvisible && bodyAlpha > 0f && skin != null) {
            // Only for invisible avatars, and only when a skin texture is available.
            submitNodeCollector.submitModel(
                parentModel, state, poseStack,
                translucent(skin),
                lightCoords, OverlayTexture.NO_OVERLAY,
                tint(bodyAlpha),
                null, state.outlineColor
            )
        }

        val alpha = LobbyHerobrine.eyesAlpha()
        if (alpha <= 0f) return

        // Order 1 submits the eyes after the coat at the default order, so they draw over it.
        submitNodeCollector.order(1).submitModel(
            parentModel, state, poseStack,
            renderType(),
            lightCoords, OverlayTexture.NO_OVERLAY,
            glow(alpha),
            null, state.outlineColor
        )
    }

    /** White with [alpha] as its alpha channel. */
    private fun tint(alpha: Float): Int = (channel(alpha) shl 24) or 0xFFFFFF

    /** Opaque grey scaled by [alpha]. */
    private fun glow(alpha: Float): Int = 0xFF000000.toInt() or (channel(alpha) * 0x010101)

    /**
     * The clamp keeps the result within 0..255, so it never spills into neighbouring bytes when
     * shifted or multiplied.
     */
    private fun channel(alpha: Float): Int = ((alpha.coerceIn(0f, 1f) * 255f).toInt())

    private fun translucent(texture: Identifier): RenderType =
        RenderTypes.entityTranslucent(texture)

    override fun renderType(): RenderType = EYES

    private companion object {
        /** Packed full-bright light coordinates. */
        const val FULL_BRIGHT = 0xF000F0

        /** Eyes render type for [LobbyHerobrine.EYES], created on first use. */
        val EYES: RenderType by lazy { RenderTypes.eyes(LobbyHerobrine.EYES) }
    }
}
