package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import net.minecraft.world.entity.player.PlayerSkin
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import java.util.UUID

/**
 * Applies the cape change and the local preview skin to a player's skin, remembering the last
 * result so its identity changes only when the original skin, the cape change or the preview skin
 * changed.
 */
class PlayerSkinCache {
    /**
     * Only the latest call is remembered, so alternating between players rebuilds the result each
     * time.
     */
    private var last: Entry? = null

    private class Entry(val original: PlayerSkin, val cape: Any?, val skin: PreviewSkin?, val result: PlayerSkin)

    fun apply(playerId: UUID, profile: GameProfile, original: PlayerSkin): PlayerSkin {
        val cape = CapeResolver.capeChange(playerId, profile, original)

        val localPreview = LocalSkinOverride.forPlayer(playerId)

        // The preview skin only applies while the player's body texture counts as a stale local skin.
        val skin = localPreview?.takeIf { MojangSkinService.isStaleLocalSkin(playerId, bodyId(original)) }

        last?.let {
            // The original skin is compared by identity, while cape and skin use equals. A hit
            // returns the very same result instance.
            if (it.original === original && it.cape == cape && it.skin == skin) return it.result
        }

        val capeResult = CapeResolver.withCapeChange(original, cape)
        val final = skin?.let { LocalSkinOverride.withSkin(capeResult, it) } ?: capeResult
        last = Entry(original, cape, skin, final)
        return final
    }

    /**
     * The body texture path is the key MojangSkinService uses to decide whether the skin is stale.
     */
    private fun bodyId(skin: PlayerSkin): String = skin.body().texturePath().toString()
}
