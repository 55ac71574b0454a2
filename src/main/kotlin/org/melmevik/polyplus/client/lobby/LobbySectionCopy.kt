/*
 * Pairs a chunk section and its y value with optional block and sky light layers.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunkSection

class LobbySectionCopy(
    val y: Int,
    val section: LevelChunkSection,
    val blockLight: DataLayer?,
    val skyLight: DataLayer?,
) {
}
