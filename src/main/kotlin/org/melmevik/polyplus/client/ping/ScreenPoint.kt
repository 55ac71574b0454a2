/*
 * Plain holder for a screen position, an on-screen flag and a direction pair.
 */
package org.melmevik.polyplus.client.ping

class ScreenPoint(
    val x: Float,
    val y: Float,
    val onScreen: Boolean,
    val dirX: Float,
    val dirY: Float,
)
