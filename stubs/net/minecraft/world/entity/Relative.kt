// Stand-in for Minecraft's relative teleport flags (host enum, not rebuilt).
package net.minecraft.world.entity

enum class Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    companion object {
        /** Intermediary names of [X], [Y] and [Z]. */
        val field_12400: Relative get() = X
        val field_12398: Relative get() = Y
        val field_12403: Relative get() = Z
    }
}
