package org.melmevik.polyplus.client.cosmetics.access

import org.melmevik.polyplus.client.emotes.playback.EmoteController

/** A client player's emote playback; MixinAbstractClientPlayer gives every client player one. */
interface PlayerEmotesAccess {
    fun `polyplus$emoteController`(): EmoteController
}
