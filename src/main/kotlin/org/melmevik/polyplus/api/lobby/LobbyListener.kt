package org.melmevik.polyplus.api.lobby

import net.minecraft.client.multiplayer.ClientLevel
import org.jetbrains.annotations.ApiStatus

/**
 * A listener for the main-menu lobby's lifecycle, added via [LobbyApi.addListener]. Every callback
 * defaults to a no-op so a listener overrides only the events it cares about.
 */
@ApiStatus.Experimental
interface LobbyListener {
    /** A scene finished preparing into its level. */
    fun onSceneBuilt(level: ClientLevel) {}

    /** A real world is on-screen for gameplay. */
    fun onSwapIn(level: ClientLevel) {}

    /** The previous real world is about to be swapped out. */
    fun onSwapOut(level: ClientLevel) {}

    /** The scene was torn down. */
    fun onSceneEnded() {}
}
