package org.melmevik.polyplus.client.lobby

/** One mote of a swirl, placed by its [angle], [radius] and [height]. */
class SwirlMote(val angle: Double, val radius: Double, val height: Double)
