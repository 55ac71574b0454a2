/*
 * Suspends until an emote's assets load, then on the main thread releases one pending request for
 * it and plays it on the player with that UUID.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.UUID

import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.utils.ClientPlatform

internal suspend fun playEmoteWhenLoaded(emoteId: Int, uuid: UUID) {
    val loaded = CosmeticAssetCache.ensureEmoteLoaded(emoteId)
    // The count drops before the loaded check, so a failed load still releases its request.
    ClientPlatform.runOnMain {
        // Drop one pending request; the entry is removed once none are left.
        CosmeticSync.pendingEmotes.computeIfPresent(emoteId) { _, count ->
            val next = count - 1
            if (next > 0) next else null
        }
        if (!loaded) return@runOnMain
        val emote = CosmeticAssetCache.getEmote(emoteId) ?: return@runOnMain
        val player = CosmeticSync.findPlayer(uuid) ?: return@runOnMain
        // A player that does not implement PlayerEmotesAccess makes this cast throw
        // ClassCastException.
        player as PlayerEmotesAccess
        player.`polyplus$emoteController`().play(emote)
    }
}
