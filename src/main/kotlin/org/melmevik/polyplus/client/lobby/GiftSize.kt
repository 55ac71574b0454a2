package org.melmevik.polyplus.client.lobby

/** What a gift offers to settle on: a footprint [half] across and a [height]. */
internal class GiftSize(val half: Double, val height: Double)
