// Stand-in for Minecraft's world clock (host class, not rebuilt): a named clock (the overworld's day) that a dimension keeps time by.
package net.minecraft.world.clock

import net.minecraft.core.Holder

class WorldClock private constructor(val name: String) {
    override fun toString(): String = name

    companion object {
        /** The overworld's day clock. */
        @JvmField val OVERWORLD: Holder<WorldClock> = object : Holder<WorldClock> {
            private val clock = WorldClock("minecraft:overworld")
            override fun value(): WorldClock = clock
        }
    }
}
