// Stand-in for Distant Horizons' data of one client level (another mod, not served): the chunks it has
// taken in, one LOD column each (no LOD is drawn here: there is no renderer).
package com.seibel.distanthorizons.core.level

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.chunk.LevelChunk

class DhClientLevel(val levelWrapper: ILevelWrapper) {
    val chunks: MutableSet<ChunkPos> = HashSet()

    fun updateChunk(chunk: IChunkWrapper) {
        (chunk.wrappedMcObject as? LevelChunk)?.let { chunks += it.pos }
    }
}
