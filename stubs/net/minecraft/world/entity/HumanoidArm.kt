// Stand-in for Minecraft's arm sides (host class, not rebuilt).
package net.minecraft.world.entity

enum class HumanoidArm {
    LEFT,
    RIGHT;

    companion object {
        /** Intermediary names of [LEFT] and [RIGHT]. */
        val field_6182: HumanoidArm get() = LEFT
        val field_6183: HumanoidArm get() = RIGHT
    }
}
