// Stand-in for the maker's bitmap type (org.melmevik.compose, not served): straight RGBA pixels,
// four bytes a pixel, rows from the top. decode hands the encoded file (PNG, JPEG, ...) to Skia;
// fromAwt copies an AWT image's pixels.
package org.melmevik.compose.render

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

class PolyBitmap(val width: Int, val height: Int, val pixels: ByteArray) {
    companion object {
        /** The decoded image, or null when the bytes are no image Skia can read. */
        @JvmStatic
        fun decode(bytes: ByteArray): PolyBitmap? = runCatching {
            val image = Image.makeFromEncoded(bytes)
            val bitmap = Bitmap()
            bitmap.allocPixels(ImageInfo(image.width, image.height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL))
            check(image.readPixels(bitmap)) { "Could not read the image's pixels" }
            PolyBitmap(image.width, image.height, bitmap.readPixels()!!)
        }.getOrNull()

        /** The pixels of an AWT image, as straight RGBA. */
        @JvmStatic
        fun fromAwt(image: java.awt.image.BufferedImage): PolyBitmap {
            val pixels = ByteArray(image.width * image.height * 4)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                val i = (y * image.width + x) * 4
                pixels[i] = (argb shr 16).toByte(); pixels[i + 1] = (argb shr 8).toByte()
                pixels[i + 2] = argb.toByte(); pixels[i + 3] = (argb ushr 24).toByte()
            }
            return PolyBitmap(image.width, image.height, pixels)
        }
    }
}
