/*
 * Pairs a nullable GiftPiece with a nullable GiftMiss; either may be absent.
 */
package org.melmevik.polyplus.client.lobby

class GiftFit(
    val piece: GiftPiece?,
    val miss: GiftMiss?,
)
