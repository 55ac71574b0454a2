package org.melmevik.polyplus.api.lobby

import net.minecraft.class_638

import org.jetbrains.annotations.ApiStatus

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 */
@ApiStatus.Experimental
interface LobbyListener {
    /** A lobby scene has been built. */
    fun onSceneBuilt(level: class_638) {}

    /** The lobby level is swapping in as the current level. */
    fun onSwapIn(level: class_638) {}

    /** The lobby level is swapping out. */
    fun onSwapOut(level: class_638) {}

    /** The lobby scene has ended. */
    fun onSceneEnded() {}
}
