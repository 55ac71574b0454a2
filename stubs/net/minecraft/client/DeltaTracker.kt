// Stand-in for Minecraft's frame timing (host interface, not rebuilt): the part of a tick a frame is at.
package net.minecraft.client

interface DeltaTracker {
    /** The part of the current tick this frame is at (0..1); [runsNormally] false when the game is frozen. */
    fun getGameTimeDeltaPartialTick(runsNormally: Boolean): Float

    /** Intermediary name of [getGameTimeDeltaPartialTick]. */
    fun method_60637(runsNormally: Boolean): Float = getGameTimeDeltaPartialTick(runsNormally)

    companion object {
        /** Frames that always sit at a whole tick. */
        @JvmField
        val ONE: DeltaTracker = object : DeltaTracker {
            override fun getGameTimeDeltaPartialTick(runsNormally: Boolean): Float = 1f
        }
    }
}
