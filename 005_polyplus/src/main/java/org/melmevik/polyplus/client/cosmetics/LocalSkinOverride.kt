/*
 * Puts a local preview skin on a player, keeping that player's cape, elytra and secure flag. apply
 * returns the original skin unchanged when MojangSkinService has no preview for the id.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.core.ClientAsset
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import java.util.UUID
import kotlin.jvm.JvmStatic

object LocalSkinOverride {

    @JvmStatic
    fun forPlayer(playerId: UUID): PreviewSkin? = MojangSkinService.localPreviewSkin(playerId)

    @JvmStatic
    fun apply(playerId: UUID, original: PlayerSkin): PlayerSkin {
        val skin = forPlayer(playerId) ?: return original
        return withSkin(original, skin)
    }

    /**
     * The model type comes only from the preview's slim flag.
     */
    fun withSkin(original: PlayerSkin, skin: PreviewSkin): PlayerSkin = PlayerSkin(
        ClientAsset.ResourceTexture(skin.texture),
        original.cape(),
        original.elytra(),
        if (skin.slim) PlayerModelType.SLIM else PlayerModelType.WIDE,
        original.secure(),
    )
}
