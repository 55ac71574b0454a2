package org.melmevik.polyplus.api.lobby

import java.util.Optional
import net.minecraft.world.level.Level
import org.jetbrains.annotations.ApiStatus
import org.melmevik.polyplus.client.lobby.LobbyEvents
import org.melmevik.polyplus.client.lobby.LobbyScene

/**
 * Entry point for third-party control of the main-menu lobby (world swaps, intros and
 * transitions).
 *
 * A caller acquires a [LobbyHandle] via [start] and drives the swap through it.
 */
@ApiStatus.Experimental
object LobbyApi {
    /** The incremental-integer API version. */
    const val API_VERSION: Int = 1

    /** `true` when the lobby scene is available. */
    @JvmStatic
    val isAvailable: Boolean get() = LobbyScene.available()

    /** The coarse lifecycle phase of the lobby. */
    @JvmStatic
    fun phase(): LobbyPhase = LobbyScene.apiPhase()

    /** Subscribes [listener] to the lobby's lifecycle (scene built, swap in/out). */
    @JvmStatic
    fun addListener(listener: LobbyListener) {
        // This object keeps no listener list of its own; registrations live in LobbyEvents, so add
        // and remove reach the same store.
        LobbyEvents.add(listener)
    }

    /** Removes a previously-added [listener]. */
    @JvmStatic
    fun removeListener(listener: LobbyListener) {
        // Pass the same listener instance that was given to addListener, since removal goes
        // through that same LobbyEvents store.
        LobbyEvents.remove(listener)
    }

    /** `true` when [level] is the lobby's scene level. */
    @JvmStatic
    fun isLobbyLevel(level: Level?): Boolean = LobbyScene.isSceneLevel(level)

    /** `true` while the lobby scene is actively rendering beneath the menu. */
    @JvmStatic
    val isRendering: Boolean get() = LobbyScene.terrainActive()

    /** `true` while a preparation is still running. */
    @JvmStatic
    val isBuilding: Boolean get() = LobbyScene.building

    /** The active swap's state, or empty when there is none. */
    @JvmStatic
    fun state(): Optional<LobbyState> = Optional.ofNullable(LobbyScene.state())

    /** `true` when a scene with [sceneId] is registered. */
    @JvmStatic
    fun isSceneAvailable(sceneId: String): Boolean = LobbyScene.findScene(sceneId) != null

    /**
     * Begins preparing [sceneId] with [inputs] under [mode].
     * Returns the [LobbyHandle], or empty when no session could be started.
     */
    @JvmStatic
    fun start(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): Optional<LobbyHandle> =
        Optional.ofNullable(LobbyScene.startSession(sceneId, inputs, mode))
}
