/*
 * Chooses render types for a cape and queues its glow layer: capeType picks the base pass from the
 * cape's translucency, glowType yields an additive type only when a glow texture exists, and
 * submitGlow submits that type.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.Model
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.cosmetics.CachedCape

// Shared submit helpers for the cape renderer.
object CapeLayers {
    /**
     * Used as the light argument of every glow submission, because submitGlow takes no light
     * parameter from its caller.
     */
    private const val FULL_BRIGHT = 15728880

    // Picks entityTranslucent for translucent capes, entityCutout otherwise.
    @JvmStatic
    fun capeType(texture: Identifier, cape: CachedCape): RenderType =
        if (cape.isTranslucent) RenderTypes.entityTranslucent(texture)
        else RenderTypes.entityCutout(texture)

    // Additive render type for the cape's glow texture.
    // Returns null when there is no cape or the cape has no glow texture.
    @JvmStatic
    fun glowType(cape: CachedCape?): RenderType? =
        cape?.glowTexture()?.let { AdditiveEffectTypes.get(it) }

    // Submits the glow pass at full brightness in order group 1, so it is drawn after the base cape.
    // `state` is erased, so the model is cast to accept it.
    @JvmStatic
    fun submitGlow(
        collector: SubmitNodeCollector,
        model: Model<*>,
        state: Any,
        pose: PoseStack,
        glow: RenderType,
        overlay: Int,
    ) {
        // The cast is not checked at runtime, so callers must pass a state that matches the
        // model's real type parameter.
        @Suppress("UNCHECKED_CAST")
        val target = model as Model<Any>
        // The overlay value is forwarded unchanged. Callers must null-check glowType's result
        // before calling, since this takes a non-null type.
        collector.order(1).submitModel(target, state, pose, glow, FULL_BRIGHT, overlay, 0)
    }
}
