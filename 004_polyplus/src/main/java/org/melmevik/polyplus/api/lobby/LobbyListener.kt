package org.melmevik.polyplus.api.lobby

import net.minecraft.unmapped.C_34399650
import org.jetbrains.annotations.ApiStatus

/**
 * Receives lobby scene lifecycle callbacks. All methods default to doing nothing.
 */
@ApiStatus.Experimental
interface LobbyListener {

    fun onSceneBuilt(level: C_34399650) {}

    fun onSwapIn(level: C_34399650) {}

    fun onSwapOut(level: C_34399650) {}

    /**
     * This gets no level, so a listener that needs one must keep it from an earlier callback.
     */
    fun onSceneEnded() {}
}
