package org.melmevik.polyplus.client.gui.wardrobe

/** a palette's colours together with its order. */
class PaletteSource(val colors: Map<String, Int>, val order: Long)
