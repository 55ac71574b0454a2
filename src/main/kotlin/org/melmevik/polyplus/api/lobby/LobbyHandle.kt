package org.melmevik.polyplus.api.lobby

import java.util.OptionalDouble
import net.minecraft.client.multiplayer.ClientLevel
import org.jetbrains.annotations.ApiStatus

/**
 * A live handle to one main-menu lobby swap, returned by [LobbyApi.start].
 */
@ApiStatus.Experimental
interface LobbyHandle {
    /** The phase this swap is in. */
    fun phase(): LobbyPhase

    /**
     * Registers [callback] to run when this swap's level build completes.
     */
    fun onBuilt(callback: Runnable)

    /**
     * Registers [callback] to run when this swap ends.
     */
    fun onEnded(callback: Runnable)

    /**
     * Shows or hides this swap's lobby scene.
     */
    fun setVisible(visible: Boolean)

    /**
     * The field of view to use this frame, derived from [baseFov], or empty when no override applies.
     */
    fun fov(baseFov: Float): OptionalDouble

    /**
     * Binds the lobby camera; close the returned [AutoCloseable] to release the bind.
     */
    fun bind(): AutoCloseable

    /** Abandons this swap. */
    fun stop()

    /** The level currently being prepared or shown by this swap, or null when there is none. */
    fun level(): ClientLevel?
}
