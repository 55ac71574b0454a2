/*
 * Supplies one shared preview skin backed by a blank image texture that is registered on first
 * use.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_12079
import net.minecraft.class_2960
import net.minecraft.class_310

import org.melmevik.polyplus.client.gui.preview.PreviewSkin

/** A blank 64×64 skin texture, registered once under polyplus:lobby/bare_skin. */
internal object BareSkin {
    /**
     * The lazy delegate runs this block once, on the first read, so every later read shares the
     * same registered texture and PreviewSkin.
     */
    val skin: PreviewSkin by lazy {
        val id = class_2960.method_60655("polyplus", "lobby/bare_skin")
        val texture = class_1043(id::toString, class_1011(64, 64, true))
        class_310.method_1551().method_1531().method_4616(class_12079.class_10726(id).comp_3627(), texture)
        PreviewSkin(id, false)
    }
}
