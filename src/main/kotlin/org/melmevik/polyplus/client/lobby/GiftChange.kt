/*
 * Pairs the lists of GiftSeat entries that were added and removed.
 */
package org.melmevik.polyplus.client.lobby

class GiftChange(
    val added: List<GiftSeat>,
    val removed: List<GiftSeat>,
)
