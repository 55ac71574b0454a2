/*
 * Pairs a slot with its variant and optional key, plus ready and pinned flags that both start
 * false.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey

/** A slot feeding the gift set: the variant it wears and what it carries. */
class GiftSeat(
    val slot: Int,
    val variant: Int,
    val key: SlotKey?,
) {
    var ready: Boolean = false
    var pinned: Boolean = false
}
