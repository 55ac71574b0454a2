// Stand-in for Minecraft's sound event (host class, not rebuilt): the id of a sound and its range.
package net.minecraft.sounds

import net.minecraft.resources.Identifier

class SoundEvent(val location: Identifier, private val fixedRange: Float?) {
    /** How far it is heard: its fixed range, else 16 blocks at full volume. */
    fun getRange(volume: Float): Float = fixedRange ?: if (volume > 1f) 16f * volume else 16f

    companion object {
        @JvmStatic
        fun createVariableRangeEvent(location: Identifier): SoundEvent = SoundEvent(location, null)

        /** Intermediary name of [createVariableRangeEvent]. */
        @JvmStatic
        fun method_47908(location: Identifier): SoundEvent = createVariableRangeEvent(location)
    }
}
