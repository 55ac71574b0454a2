package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.mutableStateMapOf

import org.melmevik.polyplus.client.lobby.GlassRegistry
import org.melmevik.polyplus.client.lobby.LobbyGlass

/**
 * Captured LobbyGlass panels drawn by the main menu. Publishing only when a
 * panel changes keeps unchanged frames from notifying state readers.
 */
internal class MenuGlass : GlassRegistry {
    val panels = mutableStateMapOf<Any, LobbyGlass.Panel>()

    override fun put(key: Any, panel: LobbyGlass.Panel) {
        // An equal panel is not rewritten, so unchanged frames send no state notification.
        if (panels[key] != panel) panels[key] = panel
    }

    /**
     * Floating panels share the same map and key space as regular ones.
     */
    override fun putFloating(key: Any, panel: LobbyGlass.Panel) = put(key, panel)

    override fun remove(key: Any) {
        panels.remove(key)
    }
}
