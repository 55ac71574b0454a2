/*
 * Each filter tests one scene entry; ALL keeps everything, and most others read one flag straight
 * off the entry.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

/** Scene visibility filters shown in the browser toolbar. */
internal enum class SceneFilter(val label: String) {
    ALL("All scenes"),
    FAVOURITES("Favourites"),
    AUTOMATIC("Automatic"),
    MANUAL("Manual"),
    UNAVAILABLE("Unavailable");

    fun matches(entry: LobbySceneEntry): Boolean = when (this) {
        ALL -> true
        FAVOURITES -> entry.favourite
        AUTOMATIC -> entry.automatic
        MANUAL -> entry.manual
        // Judged by LobbySceneStore.usable instead of a flag on the entry.
        UNAVAILABLE -> !LobbySceneStore.usable(entry)
    }
}
