/*
 * Replaces a player's class_8685 with one built from a local preview skin whenever
 * MojangSkinService supplies one for that UUID, and otherwise hands back the original unchanged.
 * apply looks up the preview through forPlayer and leaves the construction to withSkin.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.UUID

import kotlin.jvm.JvmStatic

import net.minecraft.class_12079
import net.minecraft.class_7920
import net.minecraft.class_8685

import org.melmevik.polyplus.client.gui.preview.PreviewSkin

object LocalSkinOverride {
    @JvmStatic
    fun forPlayer(playerId: UUID): PreviewSkin? =
        MojangSkinService.localPreviewSkin(playerId)

    @JvmStatic
    fun apply(playerId: UUID, original: class_8685): class_8685 {
        // A null preview means no override, so the caller's own value comes back as is.
        val skin = forPlayer(playerId) ?: return original
        return withSkin(original, skin)
    }

    /** A copy of [original] with the texture and model of [skin]. */
    fun withSkin(original: class_8685, skin: PreviewSkin): class_8685 = class_8685(
        class_12079.class_10726(skin.texture),
        original.comp_1627(),
        original.comp_1628(),
        if (skin.slim) class_7920.field_41122 else class_7920.field_41123,
        original.comp_1630(),
    )
}
