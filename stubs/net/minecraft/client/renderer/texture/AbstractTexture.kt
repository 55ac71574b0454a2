// Stand-in for Minecraft's texture base class (host class, not rebuilt): something the texture
// manager holds under an id and closes when it is released.
package net.minecraft.client.renderer.texture

abstract class AbstractTexture : AutoCloseable {
    override fun close() = Unit
}
