package org.melmevik.polyplus.client.lobby

/** A free avatar slot the gift board may stand on: its ground point [x], [z] in the lobby world. */
class GiftSlotSpot(val x: Double, val z: Double)
