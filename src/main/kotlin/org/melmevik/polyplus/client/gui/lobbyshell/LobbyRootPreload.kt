package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.MainMenuRasterAssets
import org.melmevik.polyplus.client.gui.Outfit

/** Preloads the main menu raster assets and the outfit. */
internal suspend fun preloadLobbyRoot() {
    MainMenuRasterAssets.preload()
    // Runs only after the asset preload returns; its result is dropped.
    Outfit
}
