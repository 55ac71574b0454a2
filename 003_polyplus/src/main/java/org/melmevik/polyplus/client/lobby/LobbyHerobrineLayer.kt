/*
 * Adds up to two extra draws of the model to entities that LobbyHerobrine.shows accepts: a
 * translucent skin pass, tinted white with the body fade as alpha, then an eyes pass whose colour
 * channels carry the eye fade. Each fade is clamped to 0..1 and scaled to 0..255 before packing.
 * The eyes render type is built from LobbyHerobrine.EYES on first use.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.ranges.coerceIn
import net.minecraft.class_10055
import net.minecraft.class_11659
import net.minecraft.class_12249
import net.minecraft.class_1921
import net.minecraft.class_2960
import net.minecraft.class_3883
import net.minecraft.class_4587
import net.minecraft.class_4606
import net.minecraft.class_4608
import net.minecraft.class_591

/**
 * Draws the lobby's Herobrine on entities [LobbyHerobrine] shows: a faded,
 * translucent pass of its skin, then a glowing eyes pass.
 */
class LobbyHerobrineLayer(
    renderer: class_3883<class_10055, class_591>,
) : class_4606<class_10055, class_591>(renderer) {

    override fun method_4199(
        poseStack: class_4587,
        submitNodeCollector: class_11659,
        lightCoords: Int,
        state: class_10055,
        yRot: Float,
        xRot: Float,
    ) {
        if (!LobbyHerobrine.shows(state.field_53528)) return

        val alpha = LobbyHerobrine.bodyAlpha()
        val skin = LobbyHerobrine.skinTexture()
        if (state.field_53333 && alpha > 0f && skin != null) {
            submitNodeCollector.method_73490(
                method_17165(), state, poseStack,
                translucent(skin), lightCoords, class_4608.field_21444,
                tint(alpha), null, state.field_61821, null
            )
        }

        val eyes = LobbyHerobrine.eyesAlpha()
        // The eyes pass does not depend on the skin pass, so the eyes can still draw while the
        // body is fully faded or has no skin.
        if (eyes <= 0f) return
        submitNodeCollector.method_73529(1).method_73490(
            method_17165(), state, poseStack,
            method_23193(), lightCoords,
            class_4608.field_21444, glow(eyes), null, state.field_61821, null
        )
    }

    // white, with the fade as alpha
    private fun tint(alpha: Float) =
        (channel(alpha) shl 24) or 0xFFFFFF

    private fun glow(alpha: Float): Int {
        val value = channel(alpha)
        // Alpha is always opaque, and the fade goes into red, green and blue: eyes at 0.5 give a
        // channel of 127, so 0xFF7F7F7F.
        return -0x1000000 or (value shl 16) or (value shl 8) or value
    }

    /**
     * Clamping keeps the value within one byte, so a packed channel never spills into its
     * neighbour: 1.2 gives 255, and -0.3 gives 0.
     */
    private fun channel(alpha: Float): Int =
        (alpha.coerceIn(0f, 1f) * 255f).toInt()

    private fun translucent(texture: class_2960): class_1921 =
        class_12249.method_76000(texture)

    override fun method_23193(): class_1921 = EYES

    private companion object {
        // packed full-bright light coordinates
        const val FULL_BRIGHT = 0xF000F0

        // built lazily, on first use
        val EYES: class_1921 by lazy {
            class_12249.method_76014(LobbyHerobrine.EYES)
        }
    }
}
