// Stand-in for Minecraft's fluid state (host class, not rebuilt): the fluid a cell holds, if any.
package net.minecraft.world.level.material

import net.minecraft.tags.TagKey

class FluidState internal constructor(val name: String?) {
    val isEmpty: Boolean get() = name == null

    /** Whether the fluid is in [tag]: water in the water tag, lava in the lava tag. */
    fun `is`(tag: TagKey<Fluid>): Boolean = name != null && tag.location.path == name

    /** Intermediary name of [is]. */
    fun method_15767(tag: TagKey<Fluid>): Boolean = `is`(tag)

    companion object {
        /** No fluid. */
        @JvmField val EMPTY = FluidState(null)
        @JvmField val WATER = FluidState("water")
        @JvmField val LAVA = FluidState("lava")
    }
}
