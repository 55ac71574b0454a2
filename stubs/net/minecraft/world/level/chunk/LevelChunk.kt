// Stand-in for Minecraft's loaded chunk (host class, not rebuilt): its sections, bottom up, its
// block entities and its heightmaps.
package net.minecraft.world.level.chunk

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.ticks.LevelChunkTicks

class LevelChunk(
    val level: ClientLevel,
    val pos: ChunkPos,
    upgradeData: UpgradeData,
    blockTicks: LevelChunkTicks,
    fluidTicks: LevelChunkTicks,
    inhabitedTime: Long,
    val sections: Array<LevelChunkSection>,
    postLoad: Any?,
    blendingData: Any?,
) {
    val blockEntities = HashMap<BlockPos, BlockEntity>()
    val heightmaps = HashMap<Heightmap.Types, Heightmap>()

    fun getSection(index: Int): LevelChunkSection = sections[index]

    fun getBlockState(pos: BlockPos): BlockState {
        val section = sections.getOrNull(level.getSectionIndexFromSectionY(pos.y shr 4))
            ?: return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
        return section.getBlockState(pos.x and 15, pos.y and 15, pos.z and 15)
    }

    /**
     * Unlike the game's, which returns the replaced state and handles block entities, this only
     * sets the section cell and the heightmaps; a y outside the sections changes no cell but still
     * reaches the heightmaps.
     */
    fun setBlockState(pos: BlockPos, state: BlockState) {
        sections.getOrNull(level.getSectionIndexFromSectionY(pos.y shr 4))?.setBlockState(pos.x and 15, pos.y and 15, pos.z and 15, state)
        heightmaps.values.forEach { it.update(pos.x and 15, pos.y, pos.z and 15, state) }
    }

    fun addAndRegisterBlockEntity(entity: BlockEntity) {
        blockEntities[entity.blockPos] = entity
    }

    /** The height [type] gives at [x], [z] within the chunk (0..15): the first free y. */
    fun getHeight(type: Heightmap.Types, x: Int, z: Int): Int = (heightmaps[type]?.getFirstAvailable(x, z) ?: level.minY) - 1
}
