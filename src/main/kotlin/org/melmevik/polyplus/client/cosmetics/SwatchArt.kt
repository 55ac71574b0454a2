package org.melmevik.polyplus.client.cosmetics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/** What a cosmetic's variant swatch shows ([CosmeticSwatches]): a picture cut from its texture, or its main colours as stripes. */
sealed interface SwatchArt {
    data class Picture(val bitmap: ImageBitmap) : SwatchArt

    data class Stripes(val colors: List<Color>) : SwatchArt
}
