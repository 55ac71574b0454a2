/*
 * Comparator that ranks class_742 players by their method_5858 value measured against the local
 * player held in self.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.class_742
import net.minecraft.class_746

/**
 * Orders the nearest players first, by their squared distance to the local player.
 */
class RefreshVisibleSubscriptionsComparator(
    private val self: class_746,
) : Comparator<class_742> {
    override fun compare(a: class_742, b: class_742): Int {
        val aDistance = a.method_5858(self)
        val bDistance = b.method_5858(self)
        // compareValues sorts ascending, so the smaller distance comes first, and equal distances
        // compare as 0.
        return compareValues(aDistance, bDistance)
    }
}
