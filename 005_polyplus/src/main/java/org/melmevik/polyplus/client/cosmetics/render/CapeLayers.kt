/*
 * Draws a player's cape through a caller-supplied draw callback, then draws the same geometry
 * again with the cape's glow texture on top. renderLegacy looks the cape up from its texture in
 * CosmeticAssetCache. It picks a blended or plain first pass. Only a cached cape that has a glow
 * texture gets the second pass, which runs at full brightness and then puts back the player's own
 * light.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_23527099
import net.minecraft.unmapped.C_34859172
import net.minecraft.unmapped.C_37925375
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache

object CapeLayers {

    private const val FULL_BRIGHT = 0xF000F0 // lightmap block+sky at max

    /**
     * Draws the cape, blended when its texture is translucent, then draws its glow layer
     * full-bright and additively on top.
     */
    @JvmStatic
    fun renderLegacy(texture: C_22168528?, renderer: C_34859172, player: C_23527099, tickDelta: Float, draw: Runnable) {
        // A null texture, or one the cache does not know, leaves cape null, so only the plain draw
        // runs and the method returns before the glow pass.
        val cape = texture?.let { CosmeticAssetCache.capeForTexture(it) }

        if (cape?.isTranslucent() == true) {
            C_37925375.m_94088189()
            C_37925375.m_12614319(770, 771)
            draw.run()
            C_37925375.m_72824863()
        } else {
            draw.run() // opaque cape: vanilla path
        }

        if (cape == null) return
        val glow = cape.glowTexture() ?: return
        renderer.m_60765443(glow)
        C_37925375.m_94088189()
        C_37925375.m_34926523()
        C_37925375.m_12614319(770, 1)
        C_37925375.m_94091499(false)
        lightmap(FULL_BRIGHT)
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
        draw.run()
        // Puts back the player's packed light for this tick delta so later draws are not left
        // full-bright.
        lightmap(player.m_81920515(tickDelta))
        C_37925375.m_94091499(true)
        C_37925375.m_72824863()
        C_37925375.m_65692258()
    }

    // Sets the lightmap coordinates from packed light: block in the low half, sky in the high half.
    private fun lightmap(light: Int) {
        // For FULL_BRIGHT, 0xF000F0 % 65536 gives 240 for block and 0xF000F0 / 65536 gives 240 for
        // sky.
        C_16155876.m_37892106(C_16155876.f_37399854, light % 65536, light / 65536)
    }
}
