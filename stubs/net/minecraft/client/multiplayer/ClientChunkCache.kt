// Stand-in for Minecraft's client chunk cache (host class, not rebuilt): the chunks the server
// sent (or a caller built and loaded the same way; a joined world's ground as it is first asked for),
// the chunk keys handed to it and the sections reported empty or not. Each chunk loaded is posted as
// Fabric's CHUNK_LOAD, as Fabric's hook on the cache does.
package net.minecraft.client.multiplayer

import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.UpgradeData
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.ticks.LevelChunkTicks

class ClientChunkCache(private val level: ClientLevel) {
    private val chunks = HashMap<Long, LevelChunk>()
    private val added = HashSet<Long>()
    private val emptiness = HashMap<BlockPos, Boolean>()
    private var center = ChunkPos(0, 0)

    fun getChunk(x: Int, z: Int, status: ChunkStatus, load: Boolean): LevelChunk? =
        chunks[ChunkPos.pack(x, z)] ?: level.groundChunk(x, z)?.also { chunks[ChunkPos.pack(x, z)] = it }

    fun hasChunk(x: Int, z: Int): Boolean = getChunk(x, z, ChunkStatus.FULL, false) != null

    /** Loads the chunk at [x], [z] from a chunk packet's [data], replacing the one held there. */
    fun replaceWithPacketData(x: Int, z: Int, data: ClientboundLevelChunkPacketData): LevelChunk? {
        val chunk = LevelChunk(level, ChunkPos(x, z), UpgradeData.EMPTY, LevelChunkTicks(), LevelChunkTicks(), 0L, data.sections.toTypedArray(), null, null)
        data.blockEntities.forEach(chunk::addAndRegisterBlockEntity)
        Heightmap.primeHeightmaps(chunk, data.heightmaps)
        chunks[ChunkPos.pack(x, z)] = chunk
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk)
        return chunk
    }

    fun updateViewCenter(x: Int, z: Int) {
        center = ChunkPos(x, z)
    }

    fun addedLoadedChunks(): MutableSet<Long> = added

    fun onSectionEmptinessChanged(x: Int, y: Int, z: Int, empty: Boolean) {
        emptiness[BlockPos(x, y, z)] = empty
    }
}
