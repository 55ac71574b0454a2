// Stand-in for the maker's bitmap type (org.melmevik.compose, not served): straight RGBA pixels,
// four bytes a pixel, rows from the top. decode hands the encoded file (PNG, JPEG, ...) to Skia.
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
    }
}
