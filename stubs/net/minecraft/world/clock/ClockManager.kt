// Stand-in for Minecraft's client clock manager (host class, not rebuilt): the time each world
// clock shows, as the server's updates set it and the ticks since advance it.
package net.minecraft.world.clock

import net.minecraft.core.Holder

class ClockManager {
    private class Running(val state: ClockNetworkState, val since: Long)

    private val clocks = HashMap<WorldClock, Running>()

    fun handleUpdates(gameTime: Long, updates: Map<Holder<WorldClock>, ClockNetworkState>) {
        updates.forEach { (clock, state) -> clocks[clock.value()] = Running(state, gameTime) }
    }

    /** The ticks [clock] shows at [gameTime]; null when no update set it. */
    fun getTotalTicks(clock: Holder<WorldClock>, gameTime: Long): Long? =
        clocks[clock.value()]?.let { it.state.totalTicks + ((gameTime - it.since) * it.state.rate).toLong() }
}
