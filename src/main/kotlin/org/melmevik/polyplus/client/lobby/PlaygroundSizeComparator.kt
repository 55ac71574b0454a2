/*
 * Orders pairs by the size of their second list, largest first.
 */
package org.melmevik.polyplus.client.lobby

class PlaygroundSizeComparator : Comparator<Pair<*, List<*>>> {
    override fun compare(o1: Pair<*, List<*>>, o2: Pair<*, List<*>>): Int = o2.second.size.compareTo(o1.second.size)
}
