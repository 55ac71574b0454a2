/*
 * Holds x, y and z doubles plus half and height measurements.
 */
package org.melmevik.polyplus.client.lobby

class GiftFigure(
    val x: Double,
    val y: Double,
    val z: Double,
    val half: Double,
    val height: Double,
)
