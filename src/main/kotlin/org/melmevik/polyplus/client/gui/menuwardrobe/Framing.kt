package org.melmevik.polyplus.client.gui.menuwardrobe

/** Camera framing: yaw, scale and anchor. */
internal class Framing(val yaw: Float, val scale: Float, val anchor: Float)
