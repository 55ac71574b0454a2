// Stand-in for Fabric API's client chunk events (loader library, not served by a registry): the stand-in
// chunk cache posts CHUNK_LOAD for each chunk it loads.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.level.chunk.LevelChunk

object ClientChunkEvents {
    fun interface Load {
        fun onChunkLoad(level: ClientLevel, chunk: LevelChunk)
    }

    @JvmField
    val CHUNK_LOAD = Event<Load> { listeners -> Load { l, c -> listeners.forEach { it.onChunkLoad(l, c) } } }
}
