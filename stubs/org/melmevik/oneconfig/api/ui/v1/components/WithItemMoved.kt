// Stand-in for OneConfig's reorder helper (the maker's library, not served): a copy of a list with
// the item at one index moved to another, or null when there is no such move (an index outside
// the list, or the same index twice).
package org.melmevik.oneconfig.api.ui.v1.components

fun <T> List<T>.withItemMoved(from: Int, to: Int): List<T>? {
    if (from == to || from !in indices || to !in indices) return null
    return toMutableList().apply { add(to, removeAt(from)) }
}

@JvmName("withItemMovedIn")
fun <T> withItemMoved(list: List<T>, from: Int, to: Int): List<T>? = list.withItemMoved(from, to)
