/*
 * At construction, indexes copied sections into one array per chunk column, keyed by
 * LobbyCompat.chunkKey, with slots counted from the bottom of the level. Lookups then pick the
 * column from the block's chunk coordinates, the slot from its height above minY, and the block
 * from the low four bits of each coordinate. Fluid state is derived from the block state.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1922
import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_2586
import net.minecraft.class_2680
import net.minecraft.class_2826
import net.minecraft.class_3610
import net.minecraft.class_4076

/**
 * A read-only block view over copied chunk sections. Missing sections read as air and it holds no block entities.
 */
class LobbyCopyView(chunks: Collection<LobbyChunkCopy>, private val minY: Int, private val height: Int) : class_1922 {
    private val sections = HashMap<Long, Array<class_2826?>>()

    init {
        val minSection = class_4076.method_18675(minY)
        // One slot per 16 blocks of height, for example 384 gives 24 slots.
        val count = height shr 4

        for (chunk in chunks) {
            val column = arrayOfNulls<class_2826>(count)
            for (section in chunk.sections) {
                // A section whose y lies outside the slot range throws here. A later copy of the
                // same y overwrites an earlier one.
                column[section.y - minSection] = section.section
            }
            // A second copy with the same x and z replaces the whole earlier column.
            sections[LobbyCompat.chunkKey(chunk.x, chunk.z)] = column
        }
    }

    override fun method_8321(pos: class_2338): class_2586? = null

    override fun method_8320(pos: class_2338): class_2680 {
        // For example minY −64 and y 70 give 134 shr 4 = 8. Heights below minY go negative and
        // getOrNull yields null, so they read as air, as do heights past the top.
        val index = (pos.method_10264() - minY) shr 4
        val column = sections[LobbyCompat.chunkKey(
            class_4076.method_18675(pos.method_10263()),
            class_4076.method_18675(pos.method_10260()),
        )] ?: return class_2246.field_10124.method_9564()

        // Masking with 15 keeps negatives in range: x −1 becomes 15, the last block of the
        // neighbouring section.
        return column.getOrNull(index)?.method_12254(
            pos.method_10263() and SECTION_MASK,
            pos.method_10264() and SECTION_MASK,
            pos.method_10260() and SECTION_MASK,
        ) ?: class_2246.field_10124.method_9564()
    }

    override fun method_8316(pos: class_2338): class_3610 = method_8320(pos).method_26227()

    override fun method_31605(): Int = height

    override fun method_31607(): Int = minY

    private companion object {
        const val SECTION_MASK = 15
    }
}
