package org.melmevik.polyplus.client.gui

/** A decoded lossless image as ARGB pixel ints. */
class WebpLosslessImage(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
