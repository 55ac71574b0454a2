package org.melmevik.polyplus.client.gui

/** A decoded lossless image as ARGB pixel ints. */
internal class WebpLosslessImage(
    val width: Int,
    val height: Int,
    val argb: IntArray,
)
