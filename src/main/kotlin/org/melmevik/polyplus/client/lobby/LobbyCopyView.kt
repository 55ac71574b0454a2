/*
 * Builds a map from packed chunk key to an array of copied sections, then answers block and fluid
 * lookups from that map. A lookup finds the column, then the section slot, then the cell inside
 * the section.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.material.FluidState

/**
 * Read-only block view over copied chunk sections. It never has block entities,
 * and positions outside the copied sections read as air.
 */
internal class LobbyCopyView(
	chunks: Collection<LobbyChunkCopy>,
	override val minY: Int,
	override val height: Int,
) : BlockGetter {
	private val sections = HashMap<Long, Array<LevelChunkSection?>>()

	/**
	 * For example, minY -64 gives minSection -4 and height 384 gives 24 slots, so a section at y 0
	 * lands in slot 4. Slots with no copied section stay null.
	 */
	init {
		val minSection = SectionPos.blockToSectionCoord(minY)
		val count = height shr 4
		for (chunk in chunks) {
			val column = arrayOfNulls<LevelChunkSection>(count)
			for (section in chunk.sections) column[section.y - minSection] = section.section
			// If two copies share the same x and z, the later copy's column replaces the earlier
			// one.
			sections[LobbyCompat.chunkKey(chunk.x, chunk.z)] = column
		}
	}

	override fun getBlockEntity(pos: BlockPos): BlockEntity? = null

	override fun getBlockState(pos: BlockPos): BlockState {
		val column = sections[LobbyCompat.chunkKey(SectionPos.blockToSectionCoord(pos.x), SectionPos.blockToSectionCoord(pos.z))]
			?: return Blocks.AIR.defaultBlockState()
		// Heights below or above the column produce an index that getOrNull rejects, so they read
		// as air.
		val index = (pos.y - minY) shr 4
		val section = column.getOrNull(index) ?: return Blocks.AIR.defaultBlockState()
		// Masking by 15 gives a local offset from 0 to 15 even for negative coordinates; for
		// example, x -1 gives 15.
		return section.getBlockState(pos.x and SECTION_MASK, pos.y and SECTION_MASK, pos.z and SECTION_MASK)
	}

	override fun getFluidState(pos: BlockPos): FluidState = getBlockState(pos).fluidState

	private companion object {
		const val SECTION_MASK = 15
	}
}
