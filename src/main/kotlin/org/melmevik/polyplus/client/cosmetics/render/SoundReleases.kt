/*
 * Serials count up from 1 across all keys. A newer release for the same key replaces the stored
 * serial, so settling with an older serial returns false and the key stays pending.
 */
package org.melmevik.polyplus.client.cosmetics.render

/** Tracks, per key, the serial of the last release still waiting to be settled. */
internal class SoundReleases {
    private val latest = HashMap<String, Long>()
    private var serial = 0L

    @Synchronized
    fun released(key: String): Long = (++serial).also { latest[key] = it }

    @Synchronized
    fun pending(key: String) = key in latest

    /** Clears [key] only if [serial] is still its latest release. */
    @Synchronized
    fun settle(key: String, serial: Long): Boolean {
        if (latest[key] != serial) return false
        latest.remove(key)
        return true
    }
}
