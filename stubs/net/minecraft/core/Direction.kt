// Stand-in for Minecraft's block face directions (host enum, not rebuilt).
package net.minecraft.core

enum class Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    companion object {
        /** Intermediary name of [UP]. */
        val field_11036: Direction get() = UP
    }
}
