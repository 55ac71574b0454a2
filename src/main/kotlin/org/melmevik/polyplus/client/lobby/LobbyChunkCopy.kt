package org.melmevik.polyplus.client.lobby

import net.minecraft.nbt.ListTag

/** A copied chunk: its sections and block entity tags. */
class LobbyChunkCopy(val x: Int, val z: Int) {
    /**
     * Both start empty and are filled in by whoever makes the copy.
     */
    val sections: ArrayList<LobbySectionCopy> = ArrayList()
    val blockEntities: ListTag = ListTag()
}
