// Stand-in for Minecraft's clock update as the server sends it (host record, not rebuilt): the
// clock's total ticks, the part of a tick and how fast it runs.
package net.minecraft.world.clock

data class ClockNetworkState(val totalTicks: Long, val partialTick: Float, val rate: Float)
