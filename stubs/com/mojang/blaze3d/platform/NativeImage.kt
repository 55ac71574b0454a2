// Stand-in for Minecraft's native image (host class, not rebuilt): an image's ARGB pixels in memory,
// read from PNG bytes or made blank; nothing is uploaded to a GPU.
package com.mojang.blaze3d.platform

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO

class NativeImage(val width: Int, val height: Int, @Suppress("UNUSED_PARAMETER") useCalloc: Boolean) : AutoCloseable {
    private val pixels = IntArray(width * height)

    fun setPixel(x: Int, y: Int, argb: Int) {
        pixels[y * width + x] = argb
    }

    fun getPixel(x: Int, y: Int): Int = pixels[y * width + x]

    /** Intermediary name of [setPixel]. */
    fun method_61941(x: Int, y: Int, argb: Int) = setPixel(x, y, argb)

    override fun close() = Unit

    companion object {
        /** Decodes PNG [bytes]; throws when they are no image. */
        @JvmStatic
        fun read(bytes: ByteArray): NativeImage = read(ByteArrayInputStream(bytes))

        @JvmStatic
        fun read(stream: InputStream): NativeImage {
            val image = ImageIO.read(stream) ?: throw IOException("Not a PNG image")
            return NativeImage(image.width, image.height, false).also {
                for (y in 0 until image.height) for (x in 0 until image.width) it.setPixel(x, y, image.getRGB(x, y))
            }
        }
    }
}
