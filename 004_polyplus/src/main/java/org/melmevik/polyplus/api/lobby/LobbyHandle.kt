package org.melmevik.polyplus.api.lobby

import net.minecraft.unmapped.C_34399650
import org.jetbrains.annotations.ApiStatus
import java.util.OptionalDouble

/**
 * Handle for a started lobby scene session.
 */
@ApiStatus.Experimental
interface LobbyHandle {

    /**
     * May be null, so callers must check before use.
     */
    fun level(): C_34399650?

    fun phase(): LobbyPhase

    fun onBuilt(callback: Runnable)

    fun onEnded(callback: Runnable)

    fun setVisible(visible: Boolean)

    /**
     * An empty result gives no FOV, so callers need their own fallback such as baseFov.
     */
    fun fov(baseFov: Float): OptionalDouble

    /** Close the returned handle to release the binding. */
    fun bind(): AutoCloseable

    fun stop()
}
