/*
 * Builds a read-only block view over copied chunk columns. The constructor files each column's
 * sections into an array indexed by section number from minY, and lookups find the column by
 * packed chunk key and the section by block height. A missing column, a missing section or a
 * height outside the range reads as air. Block entities, light, power, biome and world type are
 * fixed answers that ignore the position.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_15815210 as BlockState
import net.minecraft.unmapped.C_28105876 as Biome
import net.minecraft.unmapped.C_28786548 as Direction
import net.minecraft.unmapped.C_32594356 as BlockPos
import net.minecraft.unmapped.C_40735137 as BlockEntity
import net.minecraft.unmapped.C_46108969 as BlockGetter
import net.minecraft.unmapped.C_56057114 as LevelChunkSection
import net.minecraft.unmapped.C_61837504 as WorldType

/**
 * A read-only block view over copied chunk columns. An absent section reads
 * as `AIR`; block entities, light, power, biome and world type are fixed
 * defaults.
 */
class LobbyCopyView(chunks: Collection<LobbyChunkCopy>, private val minY: Int, private val height: Int) : BlockGetter {
    private val sections = HashMap<Long, Array<LevelChunkSection?>>()

    init {
        val minSectionY = LobbySectionPos.blockToSectionCoord(minY)
        // Sections per column; for example a height of 384 gives 24 slots. A copied section whose
        // y falls outside minSectionY up to this count would throw out of bounds.
        val sectionCount = height shr 4
        for (chunk in chunks) {
            val column = arrayOfNulls<LevelChunkSection>(sectionCount)
            for (section in chunk.sections) {
                column[section.y - minSectionY] = section.section
            }
            sections[LobbyCompat.chunkKey(chunk.x, chunk.z)] = column
        }
    }

    override fun m_40611090(pos: BlockPos): BlockEntity? = null

    override fun m_58307127(): Boolean = false

    override fun m_72193523(pos: BlockPos, blockLight: Int): Int = 0

    override fun m_48917424(pos: BlockPos, dir: Direction): Int = 0

    override fun m_59003592(): WorldType = WorldType.f_99408143

    override fun m_25174963(pos: BlockPos): Biome = Biome.f_81101322

    override fun m_64558657(pos: BlockPos): Boolean = isAir(m_77852500(pos))

    override fun m_77852500(pos: BlockPos): BlockState {
        // Section index counts from minY. For example, with minY -64 and y 70, (70 + 64) shr 4 =
        // 8. A y below minY gives a negative index and one past the top gives an index past the
        // end, so getOrNull returns null and the block reads as air.
        val section = sections[LobbyCompat.chunkKey(LobbySectionPos.blockToSectionCoord(pos.m_32364273()), LobbySectionPos.blockToSectionCoord(pos.m_23514936()))]
            ?.getOrNull((pos.m_62825721() - minY) shr 4)
            ?: return defaultBlockState(LobbyBlocks.AIR)
        // Masking keeps the low four bits, which is also right for negative coordinates: x = -3
        // gives 13, the offset inside the chunk at section coordinate -1.
        return section.m_37951978(pos.m_32364273() and SECTION_MASK, pos.m_62825721() and SECTION_MASK, pos.m_23514936() and SECTION_MASK)
    }

    private companion object {
        /** Masks a block coordinate to its offset inside a 16-block section. */
        const val SECTION_MASK = 15
    }
}
