/*
 * Hooks into the player render layer to draw emote props. It skips the state when its field_53333
 * flag is set or no active controller is bound. Otherwise it asks the controller for this frame's
 * draw, picks a cutout or translucent buffer by the texture, and hands everything to
 * EmoteProps.emit with the current pose.
 */
package org.melmevik.polyplus.client.emotes.props

import net.minecraft.class_10042
import net.minecraft.class_10055
import net.minecraft.class_3883
import net.minecraft.class_3887
import net.minecraft.class_4587
import net.minecraft.class_4597
import net.minecraft.class_591
import net.minecraft.class_922
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures

/**
 * Render layer that draws the active emote's prop mesh on the wearer, straight into
 * the buffer source during the layer's render call.
 */
class EmotePropLayer(
    renderer: class_3883<class_10055, class_591>,
) : class_3887<class_10055, class_591>(renderer) {
    override fun method_4199(
        poseStack: class_4587,
        bufferSource: class_4597,
        lightCoords: Int,
        state: class_10055,
        yRot: Float,
        xRot: Float,
    ) {
        if (state.field_53333) return
        // Returns without drawing when the controller has no props for this frame.
        val draw = controllerOf(state)?.props() ?: return
        // The overlay coords as LivingEntityRenderer (class_922) derives them from the state.
        val overlay = class_922.method_23622(state as class_10042, 0f)
        // Cutout for opaque art, translucent only for textures with real alpha.
        val buffer =
            bufferSource.getBuffer(
                BedrockAttachedModelRenderer.renderType(draw.texture, RemoteTextures.isTranslucent(draw.texture)),
            )
        // null correction: the pose is used as is.
        EmoteProps.emit(draw, poseStack.method_23760(), buffer, lightCoords, overlay, null)
    }
}
