package org.melmevik.polyplus.client.emotes

import net.minecraft.unmapped.C_23527099
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/** Entry point for emote playback. */
object EmoteApi {

    /** Stops [player]'s active emote. */
    fun stop(player: C_23527099) {
        (player as PlayerEmotesAccess).`polyplus$emoteController`().stop()
    }

    /** Plays an emote by catalog [emoteId] only if it is owned; returns whether playback succeeded. */
    fun playOwnedEmote(player: C_23527099, emoteId: Int): Boolean {
        // An id missing from the owned list returns false here, so the service is never asked to
        // play it.
        if (CosmeticCatalog.ownedEmoteIds().none { it == emoteId }) return false
        // A failed service result becomes false.
        return CosmeticService.playEmote(emoteId).isSuccess
    }
}
