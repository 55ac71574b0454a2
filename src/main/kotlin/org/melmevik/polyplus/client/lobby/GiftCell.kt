/*
 * Holds integer cell coordinates; floor defaults to y, room to Double.MAX_VALUE.
 */
package org.melmevik.polyplus.client.lobby

data class GiftCell(
    val x: Int,
    val y: Int,
    val z: Int,
    val floor: Double = y.toDouble(),
    val sunk: Boolean = false,
    val room: Double = Double.MAX_VALUE,
)
