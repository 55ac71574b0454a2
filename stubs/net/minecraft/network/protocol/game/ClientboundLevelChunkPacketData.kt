// Stand-in for Minecraft's chunk packet body (host class, not rebuilt): a chunk's sections, block
// entities and heightmaps as the server sends them.
package net.minecraft.network.protocol.game

import net.minecraft.world.level.chunk.LevelChunk

class ClientboundLevelChunkPacketData(chunk: LevelChunk) {
    val sections = chunk.sections.map { it.copy() }
    val blockEntities = chunk.blockEntities.values.toList()
    val heightmaps = chunk.heightmaps.keys.toSet()
}
