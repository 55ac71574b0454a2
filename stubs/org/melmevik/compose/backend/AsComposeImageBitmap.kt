// Stand-in for the maker's Compose bridge (org.melmevik.compose, not served): a PolyBitmap as an
// ImageBitmap that Compose can draw, through a Skia bitmap holding the same pixels.
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.melmevik.compose.render.PolyBitmap

fun PolyBitmap.asComposeImageBitmap(): ImageBitmap {
    val info = ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
    val bitmap = Bitmap()
    bitmap.allocPixels(info)
    bitmap.installPixels(info, pixels, width * 4)
    bitmap.setImmutable()
    return bitmap.asComposeImageBitmap()
}
