package org.melmevik.polyplus.api.lobby

import java.util.Optional

import net.minecraft.class_1937

import org.jetbrains.annotations.ApiStatus
import org.melmevik.polyplus.client.lobby.LobbyEvents
import org.melmevik.polyplus.client.lobby.LobbyScene

@ApiStatus.Experimental
object LobbyApi {
    /** Version of the lobby interface this PolyPlus build implements. */
    const val API_VERSION: Int = 1

    @JvmStatic
    fun isAvailable(): Boolean = LobbyScene.available()

    @JvmStatic
    fun phase(): LobbyPhase = LobbyScene.apiPhase()

    /**
     * LobbyEvents stores listeners, so pass the same instance to removeListener later.
     */
    @JvmStatic
    fun addListener(listener: LobbyListener) {
        LobbyEvents.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: LobbyListener) {
        LobbyEvents.remove(listener)
    }

    /** True if [level] is PolyPlus-injected lobby terrain. */
    @JvmStatic
    fun isLobbyLevel(level: class_1937?): Boolean = LobbyScene.isSceneLevel(level)

    /** True while PolyPlus renders the lobby world. */
    @JvmStatic
    fun isRendering(): Boolean = LobbyScene.terrainActive()

    /**
     * Reads LobbyScene's building flag directly, with no snapshot or Optional wrapping.
     */
    @JvmStatic
    fun isBuilding(): Boolean = LobbyScene.building

    /** Latest snapshot, or empty when there is none. */
    @JvmStatic
    fun state(): Optional<LobbyState> = Optional.ofNullable(LobbyScene.state())

    /**
     * Only checks that LobbyScene.findScene finds the scene, so start can still return empty.
     */
    @JvmStatic
    fun isSceneAvailable(sceneId: String): Boolean = LobbyScene.findScene(sceneId) != null

    /**
     * Starts a session for [sceneId] in the given [mode].
     *
     * @return a handle on success, or empty when no session was started.
     */
    @JvmStatic
    fun start(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): Optional<LobbyHandle> =
        Optional.ofNullable(LobbyScene.startSession(sceneId, inputs, mode))
}
