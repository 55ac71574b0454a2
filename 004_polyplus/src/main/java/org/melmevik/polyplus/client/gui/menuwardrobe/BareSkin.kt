package org.melmevik.polyplus.client.gui.menuwardrobe

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_65241354
import net.minecraft.unmapped.C_66554568
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

/**
 * A blank 64x64 skin texture, registered with the texture manager on first use.
 */
internal object BareSkin {
    /**
     * Built and registered once, on first access; later reads share the same id and texture.
     */
    val skin: PreviewSkin by lazy {
        val id = C_22168528("polyplus", "lobby/bare_skin")
        val texture = C_66554568(64, 64)
        Minecraft.m_20213497().m_65924382().m_33729172(id, texture as C_65241354)
        PreviewSkin(id, slim = false)
    }
}
