package org.melmevik.polyplus.client.gui.pausescreen

/** A hint text with its gain. */
internal class Tip(val text: String, val gain: Int)
