package org.melmevik.polyplus.api.lobby

import java.util.OptionalDouble

import net.minecraft.class_638

import org.jetbrains.annotations.ApiStatus

/**
 * Only LobbyApi.start returns one. Close every bind() result, for example with use or
 * try-with-resources.
 */
@ApiStatus.Experimental
interface LobbyHandle {
    /** The injected lobby world once built, or null before that. */
    fun level(): class_638?

    fun phase(): LobbyPhase

    fun onBuilt(callback: Runnable)

    fun onEnded(callback: Runnable)

    fun setVisible(visible: Boolean)

    /**
     * The FOV the scene wants, or empty when it is not driving FOV.
     *
     * @param baseFov the consumer's configured FOV.
     */
    fun fov(baseFov: Float): OptionalDouble

    /** Opens the camera binding for the scene's renders; closing the returned handle ends it. */
    fun bind(): AutoCloseable

    /** Stops the session. */
    fun stop()
}
