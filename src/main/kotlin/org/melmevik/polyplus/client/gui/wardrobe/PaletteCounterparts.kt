package org.melmevik.polyplus.client.gui.wardrobe

/** palette ids sharing the colourway in [sameColourway], the rest in [others]. */
class PaletteCounterparts(val sameColourway: List<Int>, val others: List<Int>)
