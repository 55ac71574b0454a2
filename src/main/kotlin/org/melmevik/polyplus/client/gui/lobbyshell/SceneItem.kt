/*
 * Each grid item exposes a string key: the two singletons use fixed keys, headers supply their
 * own, and scenes build theirs from the entry.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbySceneEntry

/** Items the scene picker grid can show. */
sealed interface SceneItem {
    object Automatic : SceneItem { override val key = "automatic" }
    object NoCaptures : SceneItem { override val key = "no-captures" }
    data class Header(override val key: String, val title: String) : SceneItem
    /**
     * The key is rebuilt on every read, so an entry with id abc yields "scene:abc".
     */
    data class Scene(val entry: LobbySceneEntry) : SceneItem { override val key get() = "scene:${entry.id}" }

    val key: String
}
