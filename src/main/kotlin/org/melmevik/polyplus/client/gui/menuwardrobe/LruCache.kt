/*
 * Holds at most limit entries, evicting the least recently used one; both operators lock the
 * instance because even reads reorder it.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import java.util.LinkedHashMap

/** A small least-recently-used cache with synchronized access. */
internal class LruCache<K, V>(private val limit: Int) {
    /**
     * Access order: with limit 2, set a, set b, read a, then set c evicts b.
     */
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > limit
    }

    @Synchronized operator fun get(key: K): V? = map[key]
    @Synchronized operator fun set(key: K, value: V) { map[key] = value }
}
