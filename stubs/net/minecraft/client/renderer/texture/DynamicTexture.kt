// Stand-in for Minecraft's texture made from an image in memory (host class, not rebuilt): it holds
// its image and label; nothing is uploaded to a GPU.
package net.minecraft.client.renderer.texture

import com.mojang.blaze3d.platform.NativeImage

class DynamicTexture(private val label: () -> String, private val pixels: NativeImage) : AbstractTexture() {
    override fun close() = pixels.close()

    fun getPixels(): NativeImage? = pixels

    /** Sends the image to the GPU: the stand-in has none, so nothing is sent. */
    fun upload() {}

    /** Intermediary names of [upload] and [getPixels]. */
    fun method_4524() = upload()
    fun method_4525(): NativeImage? = getPixels()

    override fun toString(): String = "DynamicTexture[${label()}]"
}
