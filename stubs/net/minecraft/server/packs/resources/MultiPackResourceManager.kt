// Stand-in for Minecraft's resource manager over several packs (host class, not rebuilt): the open
// packs of one type, closed together.
package net.minecraft.server.packs.resources

import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType

class MultiPackResourceManager(val type: PackType, val packs: List<PackResources>) : AutoCloseable {
    override fun close() {
        packs.forEach(PackResources::close)
    }
}
