package org.melmevik.polyplus.client.gui.screens.world

/** One layer of a flat world. */
class FlatLayer(val item: String, val name: String, val height: Int)
