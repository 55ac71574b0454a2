// Stand-in for Minecraft's scheduled block and fluid ticks of a chunk (host class, not rebuilt):
// the stand-in level schedules none.
package net.minecraft.world.ticks

class LevelChunkTicks
