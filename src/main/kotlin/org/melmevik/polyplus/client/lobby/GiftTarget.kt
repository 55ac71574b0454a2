/*
 * Holds one hoverable target's slot key, gift flag, framed box, view depth and live flag for
 * GiftTargets to compare.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.events.SlotKey

open class GiftTarget(
    val key: SlotKey?,
    /** Whether this target is a gift; gifts take hover priority. */
    val gift: Boolean,
) {
    val box: GiftBox = GiftBox()
    var depth: Double = 0.0
    var live: Boolean = true
}
