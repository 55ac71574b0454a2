package org.melmevik.polyplus.client.cosmetics

import net.minecraft.core.ClientAsset
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import java.util.UUID

/**
 * Which skin (if any) the local player should be rendered with, and how to swap it into a
 * [PlayerSkin] while keeping the original cape, elytra and secure flag.
 */
object LocalSkinOverride {
    /** The local preview skin for [playerId] from [MojangSkinService], if any. */
    @JvmStatic
    fun forPlayer(playerId: UUID): PreviewSkin? =
        MojangSkinService.localPreviewSkin(playerId)

    /**
     * Without a preview skin for the player, the original is returned unchanged.
     */
    @JvmStatic
    fun apply(playerId: UUID, original: PlayerSkin): PlayerSkin =
        forPlayer(playerId)?.let { withSkin(original, it) } ?: original

    /**
     * Only the body texture and model type change; slim maps to SLIM and anything else to WIDE.
     */
    fun withSkin(original: PlayerSkin, skin: PreviewSkin): PlayerSkin = PlayerSkin(
        ClientAsset.ResourceTexture(skin.texture),
        original.cape(),
        original.elytra(),
        if (skin.slim) PlayerModelType.SLIM else PlayerModelType.WIDE,
        original.secure())
}
