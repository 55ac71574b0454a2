/*
 * Plain holder for one chunk's copied data at x, z: section copies, a block entity container and
 * biome bytes, empty until filled.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_79370641
import java.util.ArrayList

class LobbyChunkCopy(val x: Int, val z: Int) {
    val sections = ArrayList<LobbySectionCopy>()
    val blockEntities = C_79370641()
    var biomes = ByteArray(0)
}
