package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.cosmetics.MojangCapeService

/**
 * Refreshes the player's Mojang cape; the result is ignored.
 */
internal suspend fun refreshMojangCape() {
    // Callers wait for the refresh, but get nothing back from it.
    MojangCapeService.refresh()
}
