/*
 * Holds toward and lateral values together with a radius, all doubles.
 */
package org.melmevik.polyplus.client.lobby

class GiftDisc(
    val toward: Double,
    val lateral: Double,
    val radius: Double,
)
