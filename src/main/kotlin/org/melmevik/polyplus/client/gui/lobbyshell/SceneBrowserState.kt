/*
 * Each var is Compose snapshot state, so assigning it recomposes whatever reads it; selection is a
 * set of ids, which toggle flips one at a time and leaveSelect clears together with the selecting
 * flag.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.lobby.LobbySceneEntry

/** The Scenes browser's working state: query, sort, filter, expansion, selection, and dialogs. */
internal class SceneBrowserState {
    var query by mutableStateOf("")
    var sort by mutableStateOf(SceneSort.NEWEST)
    var filter by mutableStateOf(SceneFilter.ALL)
    var expanded by mutableStateOf<String?>(null)
    val list = LazyListState()

    var selecting by mutableStateOf(false)
    var selected by mutableStateOf<Set<String>>(emptySet())
    var pending by mutableStateOf<SceneDeletion?>(null)
    var renaming by mutableStateOf<LobbySceneEntry?>(null)

    fun toggle(id: String) {
        // Assigns a new set rather than mutating, so the state change is seen; toggling the same
        // id twice restores the set.
        selected = if (id in selected) selected - id else selected + id
    }

    fun leaveSelect() {
        selecting = false
        selected = emptySet()
    }
}
