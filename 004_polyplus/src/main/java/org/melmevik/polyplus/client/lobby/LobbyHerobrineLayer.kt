/*
 * Draws two extra passes over a player's model when LobbyHerobrine.shows accepts the player's id.
 * The first pass draws the skin at bodyAlpha, and the second draws the eyes additively at full
 * lightmap brightness. Both passes re-render the same model with the same animation arguments, and
 * each one resets the state it changed.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_19880201
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_23527099
import net.minecraft.unmapped.C_34859172
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_42232651

/**
 * Player layer that draws the Herobrine skin over the model at
 * [LobbyHerobrine.bodyAlpha], then its glowing eyes additively at full
 * brightness with [LobbyHerobrine.eyesAlpha].
 */
@Suppress("RemapPublicApi")
internal class LobbyHerobrineLayer(
    private val renderer: C_34859172,
) : C_19880201<C_23527099> {
    override fun m_90564419(
        player: C_23527099,
        walkAnimationProgress: Float,
        walkAnimationSpeed: Float,
        tickDelta: Float,
        bob: Float,
        yaw: Float,
        pitch: Float,
        scale: Float,
    ) {
        // Players rejected by LobbyHerobrine.shows leave this layer at once, before any state
        // change, so there is nothing to restore.
        if (!LobbyHerobrine.shows((player as C_42232651).getId())) return

        val bodyAlpha = LobbyHerobrine.bodyAlpha()
        val skin: C_22168528? = LobbyHerobrine.skinTexture()
        // The skin pass needs a positive alpha and a loaded skin; when it is skipped, the eye pass
        // below still runs.
        if (player.m_69151229() && bodyAlpha > 0f && skin != null) {
            renderer.m_60765443(skin)
            C_37925375.m_94088189()
            C_37925375.m_12614319(770, 771)
            // A near-zero alpha threshold keeps the faded skin visible at a small bodyAlpha;
            // DEFAULT_ALPHA is put back after the draw.
            C_37925375.m_65380947(516, MIN_ALPHA)
            C_37925375.m_94091499(false)
            C_37925375.m_64365553(1f, 1f, 1f, bodyAlpha)

            renderer.m_01101980()
                .m_61514729(player, walkAnimationProgress, walkAnimationSpeed, bob, yaw, pitch, scale)

            C_37925375.m_65380947(516, DEFAULT_ALPHA)
            C_37925375.m_94091499(true)
            C_37925375.m_72824863()
        }

        val eyeAlpha = LobbyHerobrine.eyesAlpha()
        if (eyeAlpha <= 0f) {
            // Skipping the eyes still resets the colour, since the skin pass left its alpha at
            // bodyAlpha.
            C_37925375.m_64365553(1f, 1f, 1f, 1f)
            return
        }
        renderer.m_60765443(LobbyHerobrine.EYES)
        C_37925375.m_94088189()
        C_37925375.m_34926523()
        C_37925375.m_12614319(1, 1)
        C_37925375.m_94091499(!player.m_69151229())
        // Full-bright eyes regardless of where the body stands.
        lightmap(FULL_BRIGHT)
        // The fade goes into RGB rather than alpha: with (1, 1) blending the drawn colour is
        // added, so a lower eyesAlpha adds less light.
        C_37925375.m_64365553(eyeAlpha, eyeAlpha, eyeAlpha, 1f)

        renderer.m_01101980()
            .m_61514729(player, walkAnimationProgress, walkAnimationSpeed, bob, yaw, pitch, scale)

        // Restore the player's own light and the GL state.
        lightmap(player.m_81920515(tickDelta))
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
        C_37925375.m_94091499(true)
        C_37925375.m_72824863()
        C_37925375.m_65692258()
    }

    override fun m_88635831(): Boolean = false

    /**
     * Splits a packed light value into its low and high 16-bit halves as the two lightmap
     * coordinates; FULL_BRIGHT 0xF000F0 gives 240 and 240.
     */
    private fun lightmap(light: Int) {
        C_16155876.m_37892106(
            C_16155876.f_37399854,
            (light % LIGHT_SPLIT).toFloat(),
            (light / LIGHT_SPLIT).toFloat(),
        )
    }

    private companion object {
        const val FULL_BRIGHT = 0xF000F0
        const val LIGHT_SPLIT = 1 shl 16

        // alpha-test thresholds: the body pass's, and the default restored after it
        const val MIN_ALPHA = 1f / 255f
        const val DEFAULT_ALPHA = 0.1f
    }
}
