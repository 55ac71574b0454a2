package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** An [image] together with the source region ([offset]/[size]) to draw from it. */
internal class Portrait(
    val image: ImageBitmap,
    val offset: IntOffset,
    val size: IntSize,
)
