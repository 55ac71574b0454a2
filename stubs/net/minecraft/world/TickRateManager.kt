// Stand-in for Minecraft's tick rate manager (host class, not rebuilt): whether the game runs
// normally or is frozen (the /tick command); the stand-in's always runs.
package net.minecraft.world

import net.minecraft.world.entity.Entity

class TickRateManager {
    var frozen = false

    fun runsNormally(): Boolean = !frozen

    /** A frozen game stops every entity but players. */
    fun isEntityFrozen(entity: Entity): Boolean = frozen && entity !is net.minecraft.world.entity.player.Player

    /** Intermediary name of [runsNormally]. */
    fun method_54751(): Boolean = runsNormally()
}
