// Stand-in for Minecraft's client chunk cache (host class, not rebuilt): no chunk is loaded here;
// it keeps the chunk keys handed to it and the sections reported empty or not.
package net.minecraft.client.multiplayer

import net.minecraft.core.BlockPos
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus

class ClientChunkCache {
    private val added = HashSet<Long>()
    private val emptiness = HashMap<BlockPos, Boolean>()

    fun getChunk(x: Int, z: Int, status: ChunkStatus, load: Boolean): LevelChunk? = null

    fun addedLoadedChunks(): MutableSet<Long> = added

    fun onSectionEmptinessChanged(x: Int, y: Int, z: Int, empty: Boolean) {
        emptiness[BlockPos(x, y, z)] = empty
    }
}
