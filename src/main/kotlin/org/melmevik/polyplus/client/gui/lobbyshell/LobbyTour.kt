package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * A walkthrough of the lobby: each stop names the control it describes and says what lives behind it.
 * Stops for hidden pages, and the social stop when offline, are left out.
 */
class LobbyTour(online: Boolean) {
    /**
     * The order is fixed here: Play, Wardrobe, Social, Tools, minus the skipped stops. `online` is
     * read only at construction, so a change of status needs a new tour.
     */
    private val stops = buildList {
        add(TourStop(TourAnchor.Play, "Play from here",
            "Pick Singleplayer or Multiplayer, choose a world or server, then press Play. All opens the full list."))
        if (!LobbyPage.Wardrobe.hidden) {
            add(TourStop(
                TourAnchor.Wardrobe,
                "Wardrobe",
                if (online) "Try on cosmetics and outfits. Your character in the lobby wears them."
                else "See your character and switch Minecraft capes. Cosmetics need online services.",
            ))
        }
        if (online && !LobbyPage.Social.hidden) {
            add(TourStop(TourAnchor.Social, "Social", "Friends and messages live here. Click it or press Enter to open it from the lobby."))
        }
        add(TourStop(
            TourAnchor.Tools,
            "Mods and settings",
            "Mod settings, Minecraft settings and the theme are up here. You can change anything you picked during setup.",
        ))
    }

    /**
     * This is Compose state, so composables reading `index` redraw when next() advances it.
     */
    var index by mutableIntStateOf(0)
        private set

    /** True on the final stop. */
    val last: Boolean get() = index == stops.lastIndex

    /**
     * On the last stop this returns false and leaves `index` where it is.
     */
    fun next(): Boolean {
        if (last) return false
        index++
        return true
    }

    /**
     * `index` is zero-based, so with four stops the first reads "Tour · 1 of 4".
     */
    fun kicker(): String = "Tour · ${index + 1} of ${stops.size}"

    /**
     * Play and Tools are always added, so `stops` is never empty and `index` stays in range.
     */
    internal fun anchor(): TourAnchor = stops[index].anchor

    fun title(): String = stops[index].title

    fun text(): String = stops[index].text
}
