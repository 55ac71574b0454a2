package org.melmevik.polyplus.client.lobby

/** A [GiftScene] resolved for one slot. */
class GiftSlotScene(val slot: Int, val scene: GiftScene)
