// Stand-in for Minecraft's entity poses (host enum, not rebuilt).
package net.minecraft.world.entity

enum class Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, SITTING;

    companion object {
        /** Intermediary names of [STANDING] and [SLEEPING]. */
        val field_18076: Pose get() = STANDING
        val field_18078: Pose get() = SLEEPING
    }
}
