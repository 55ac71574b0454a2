// Stand-in for Minecraft's texture base class (host class, not rebuilt): something the texture
// manager holds under an id and closes when it is released.
package net.minecraft.client.renderer.texture

abstract class AbstractTexture : AutoCloseable {
    /** What shaders sample it through: none, with no GPU here. */
    open val textureView: com.mojang.blaze3d.textures.GpuTextureView? get() = null

    override fun close() = Unit
}
