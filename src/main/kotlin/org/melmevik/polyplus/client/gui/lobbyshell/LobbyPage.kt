/*
 * Lists the lobby pages, each with a fixed frosted flag; only Home and Wardrobe are not frosted,
 * and hidden is recomputed on every read from config or replay availability.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.replays.ReplayLibrary

enum class LobbyPage(val frosted: Boolean) {
    Home(false),
    Wardrobe(false),
    Multiplayer(true),
    Singleplayer(true),
    Replays(true),
    Marketplace(true),
    Social(true),
    Stats(true),
    News(true),
    Settings(true),
    Events(true);

    /**
     * Home is announced as Play; every other page uses its constant name.
     */
    val spokenName: String get() = when (this) {
        Home -> "Play"
        else -> name
    }

    // pages currently turned off by config or an unavailable feature
    val hidden: Boolean get() = when (this) {
        Wardrobe -> PolyPlusMainMenuConfig.hideMainMenuCosmetics
        Social -> PolyPlusMainMenuConfig.hideMainMenuSocial
        Replays -> !ReplayLibrary.enabled
        else -> false
    }
}
