/*
 * Suspends while CosmeticSync loads one emote; the key is chosen by the caller and need not be the
 * emote id, and it marks that load in emoteLoads.
 */
package org.melmevik.polyplus.client.cosmetics

// the load entry is always released, whether the load finished or failed
internal suspend fun loadEmoteInBackground(
    emoteId: Int,
    revision: EmoteRevision?,
    key: Any,
) {
    try {
        CosmeticSync.loadEmote(emoteId, revision)
    } finally {
        CosmeticSync.emoteLoads.remove(key)
    }
}
