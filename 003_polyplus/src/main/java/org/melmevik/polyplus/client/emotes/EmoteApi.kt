package org.melmevik.polyplus.client.emotes

import net.minecraft.class_742
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/**
 * Clean helper to control emote playback on a [PlayerEmotesAccess] player.
 */
object EmoteApi {
    /**
     * The cast throws ClassCastException if the player does not implement PlayerEmotesAccess.
     */
    fun stop(player: net.minecraft.class_742) {
        (player as PlayerEmotesAccess).`polyplus$emoteController`().stop()
    }

    /**
     * Play [emoteId] if it is owned. Returns false if not owned or if playing it failed.
     */
    fun playOwnedEmote(player: net.minecraft.class_742, emoteId: Int): Boolean {
        // Ownership is checked first, so unowned ids never reach CosmeticService.
        if (!CosmeticCatalog.ownedEmoteIds().contains(emoteId)) return false
        return CosmeticService.playEmote(emoteId).isSuccess
    }
}
