// Stand-in for Minecraft's registry layers (host enum, not rebuilt): the static (built-in)
// registries, then the world's data-driven ones, the dimensions and what a reload adds.
package net.minecraft.server

import net.minecraft.core.LayeredRegistryAccess

enum class RegistryLayer {
    STATIC, WORLDGEN, DIMENSIONS, RELOADABLE;

    companion object {
        /** [WORLDGEN] as the lobby names it: the world's data-driven registries. */
        @JvmField val WORLD = WORLDGEN

        /** The layers, each holding the stand-in's registries until a load replaces them. */
        @JvmStatic
        fun createRegistryAccess(): LayeredRegistryAccess<RegistryLayer> = LayeredRegistryAccess(entries)
    }
}
