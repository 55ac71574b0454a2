package org.melmevik.polyplus.client.lobby

/** Where the lobby keeps its glass panels, by key. */
internal interface GlassRegistry {
    /**
     * Any object serves as a key; [remove] takes the same key.
     */
    fun put(key: Any, panel: LobbyGlass.Panel)
    fun putFloating(key: Any, panel: LobbyGlass.Panel)
    fun remove(key: Any)
}
