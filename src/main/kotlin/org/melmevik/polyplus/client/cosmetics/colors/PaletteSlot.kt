package org.melmevik.polyplus.client.cosmetics.colors

//a palette slot
class PaletteSlot(val id: String, val name: String, val stops: List<Int>, val interpolate: Int?, val customizable: Boolean)
