package org.melmevik.polyplus.client.lobby

/** A gift's position as an x/y pair. */
data class GiftAnchor(val x: Float, val y: Float)
