// Stand-in for Minecraft's loaded chunk (host class, not rebuilt): its sections, bottom up.
package net.minecraft.world.level.chunk

class LevelChunk(val sections: Array<LevelChunkSection>)
