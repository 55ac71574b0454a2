/*
 * Sorts pairs by their Int second value, largest first, because the compareValues arguments are
 * swapped.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.Pair

internal class LobbyStageOpenSpotsComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}
