/*
 * Sorts pairs by their Double second value in ascending order, ignoring the first element.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.Pair

internal class LobbyStageCrowdComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(a.second, b.second)
}
