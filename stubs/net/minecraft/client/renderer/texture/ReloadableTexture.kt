// Stand-in for Minecraft's texture that reloads its contents from resources (host class, not
// rebuilt): it loads them on registration and on each resource reload, and holds the last ones.
package net.minecraft.client.renderer.texture

import net.minecraft.resources.Identifier
import net.minecraft.server.packs.resources.ResourceManager

abstract class ReloadableTexture(val resourceId: Identifier) : AbstractTexture() {
    /** The contents loaded last (the window paints their image where a frame blits the texture). */
    var contents: TextureContents? = null
        private set

    abstract fun loadContents(resourceManager: ResourceManager): TextureContents

    /** Loads the contents again, closing the ones held before. */
    fun reload(resourceManager: ResourceManager) {
        val next = loadContents(resourceManager)
        contents?.close()
        contents = next
    }

    override fun close() {
        contents?.close()
        contents = null
    }
}
