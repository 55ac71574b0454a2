// Stand-in for Minecraft's fluid state (host class, not rebuilt): the fluid a cell holds, if any.
package net.minecraft.world.level.material

class FluidState internal constructor(val name: String?) {
    val isEmpty: Boolean get() = name == null

    companion object {
        /** No fluid. */
        @JvmField val EMPTY = FluidState(null)
        @JvmField val WATER = FluidState("water")
        @JvmField val LAVA = FluidState("lava")
    }
}
