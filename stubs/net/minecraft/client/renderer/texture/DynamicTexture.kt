// Stand-in for Minecraft's texture made from an image in memory (host class, not rebuilt): it holds
// its image and label; nothing is uploaded to a GPU.
package net.minecraft.client.renderer.texture

import com.mojang.blaze3d.platform.NativeImage

class DynamicTexture(private val label: () -> String, private val pixels: NativeImage) : AbstractTexture() {
    override fun close() = pixels.close()

    override fun toString(): String = "DynamicTexture[${label()}]"
}
