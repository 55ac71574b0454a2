/*
 * Runs a suspending emote load, then goes back to the main thread to release CosmeticSync's
 * pending counters before any follow-up work.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Loads the given emote, then on the main thread releases its pending counts and runs the given
 * block if the emote loaded.
 */
suspend fun loadEmoteThenRun(emoteId: Int, revision: EmoteRevision?, block: () -> Unit) {
    val loaded = CosmeticSync.loadEmote(emoteId, revision)
    ClientPlatform.runOnMain {
        // drop the entry once its count reaches zero
        CosmeticSync.pendingEmotes.computeIfPresent(emoteId) { _, count -> (count - 1).takeIf { it > 0 } }
        if (revision != null) {
            // A null revision has no counter to release.
            CosmeticSync.pendingRevisions.computeIfPresent(revision) { _, count -> (count - 1).takeIf { it > 0 } }
        }
        // The counts are released even when the load fails, so only block is skipped.
        if (!loaded) return@runOnMain
        block()
    }
}
