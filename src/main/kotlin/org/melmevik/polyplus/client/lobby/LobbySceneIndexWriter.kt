/*
 * When run, writes the given scene index string as UTF-8 to the store's index file after creating
 * the store root directory, and logs any failure as a warning instead of throwing it.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.file.Files

private class LobbySceneIndexWriter(private val index: String) : Runnable {
    override fun run() {
        val store = LobbySceneStore
        runCatching {
            Files.createDirectories(store.root)
            store.atomicWrite(store.indexFile, index.toByteArray(Charsets.UTF_8))
        }.onFailure { LOBBY_LOGGER.warn("Could not save the scene index", it) }
    }
}
