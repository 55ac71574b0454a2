package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.replays.ReplayLibrary

/**
 * A top-level lobby destination. Home and Wardrobe are not [frosted]; every other page is.
 */
enum class LobbyPage(val frosted: Boolean) {
    /**
     * Only Home gets a different spokenName, so Wardrobe shares Home's unfrosted look but keeps
     * its key as its name.
     */
    Home(frosted = false),
    Wardrobe(frosted = false),
    Multiplayer(frosted = true),
    Singleplayer(frosted = true),
    Replays(frosted = true),
    Marketplace(frosted = true),
    Social(frosted = true),
    Stats(frosted = true),
    News(frosted = true);

    /**
     * The internal key, except for [Home], where the player-facing name is "Play".
     */
    val spokenName: String
        get() = if (this == Home) "Play" else name

    /** Per-feature switches, read on every access. */
    val hidden: Boolean get() = when (this) {
        Wardrobe -> PolyPlusMainMenuConfig.hideMainMenuCosmetics
        Social -> PolyPlusMainMenuConfig.hideMainMenuSocial
        // Inverted on purpose: Replays is hidden when the replay library is off, while the two
        // lines above hide on their own flags.
        Replays -> !ReplayLibrary.enabled
        else -> false
    }
}
