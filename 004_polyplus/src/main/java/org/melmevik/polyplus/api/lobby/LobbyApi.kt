/*
 * Gives Java callers static access to the lobby scene. Each function forwards to LobbyScene or
 * LobbyEvents. Results that LobbyScene can return as null are wrapped in Optional, so callers get
 * an empty value instead of null.
 */
package org.melmevik.polyplus.api.lobby

import net.minecraft.unmapped.C_64041439
import org.jetbrains.annotations.ApiStatus
import org.melmevik.polyplus.client.lobby.LobbyEvents
import org.melmevik.polyplus.client.lobby.LobbyScene
import java.util.Optional

@ApiStatus.Experimental
object LobbyApi {

    /**
     * Set to 1 as a compile-time constant, so Java callers inline the value.
     */
    const val API_VERSION: Int = 1

    @JvmStatic
    fun isAvailable(): Boolean = LobbyScene.available()

    @JvmStatic
    fun phase(): LobbyPhase = LobbyScene.apiPhase()

    @JvmStatic
    fun addListener(listener: LobbyListener) {
        LobbyEvents.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: LobbyListener) {
        LobbyEvents.remove(listener)
    }

    @JvmStatic
    fun isLobbyLevel(level: C_64041439?): Boolean = LobbyScene.isSceneLevel(level)

    @JvmStatic
    fun isRendering(): Boolean = LobbyScene.terrainActive()

    @JvmStatic
    fun isBuilding(): Boolean = LobbyScene.building

    @JvmStatic
    fun state(): Optional<LobbyState> = Optional.ofNullable(LobbyScene.state())

    /**
     * True exactly when findScene returns a scene for this id. It only checks and starts nothing.
     */
    @JvmStatic
    fun isSceneAvailable(sceneId: String): Boolean = LobbyScene.findScene(sceneId) != null

    /** Starts a session for the given scene; empty if it could not be started. */
    @JvmStatic
    fun start(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): Optional<LobbyHandle> =
        Optional.ofNullable(LobbyScene.startSession(sceneId, inputs, mode))
}
