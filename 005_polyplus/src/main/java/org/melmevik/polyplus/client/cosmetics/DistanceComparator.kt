/*
 * Orders two elements by the value m_10588239 returns when each is given self cast to C_42232651,
 * so the element with the smaller value sorts first.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlin.comparisons.compareValues

import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_57778754

class DistanceComparator<in T : C_40996800>(private val self: C_57778754) : Comparator<@UnsafeVariance T> {
    override fun compare(a: @UnsafeVariance T, b: @UnsafeVariance T): Int {
        val d1 = a.m_10588239(self as C_42232651)
        val d2 = b.m_10588239(self as C_42232651)
        return compareValues(d1, d2)
    }
}
