/*
 * Keeps a key-to-hash map that is lazily read from a JSON file and written back only after a
 * change. remove and updateHash set the volatile dirty flag. save clears the flag and writes a
 * snapshot, setting the flag again if the write fails. Nothing reaches disk until save is called.
 */
package org.melmevik.polyplus.client.utils

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.PolyPlusClient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Tracks string hashes per key, persisted as JSON in [file].
 * If a key isn't present, or its stored hash doesn't match the incoming one,
 * [isCurrent] returns false.
 */
class HashManager(private val file: java.io.File) {

    /**
     * Lazy-loaded backing store. Seeded from disk on first access; load
     * failures leave it empty.
     */
    private val hashes: ConcurrentHashMap<String, String> by lazy {
        val map = ConcurrentHashMap<String, String>()
        runCatching {
            // A missing or blank file leaves the map empty, and so does any read or decode error
            // swallowed by runCatching.
            val existing = file.takeIf { it.exists() }?.readText().orEmpty()
            if (existing.isNotBlank()) {
                map.putAll(PolyPlusClient.JSON.decodeFromString<HashMap<String, String>>(existing))
            }
        }
        map
    }

    @Volatile
    private var dirty = false

    fun isCurrent(key: String, hash: String): Boolean = hashes[key] == hash

    fun keys(): Set<String> = hashes.keys.toHashSet()

    fun remove(key: String) {
        if (hashes.remove(key) != null) dirty = true
    }

    fun updateHash(key: String, hash: String): Boolean {
        // put returns the previous value, so storing an identical hash returns false and leaves
        // dirty unchanged.
        if (hashes.put(key, hash) == hash) return false
        dirty = true
        return true
    }

    /** No-op if nothing changed since the last save. */
    @Synchronized
    fun save() {
        if (!dirty) return
        // The flag is cleared before writing, so an update that races the write marks the store
        // dirty again and is saved next time.
        dirty = false
        runCatching {
            file.parentFile?.mkdirs()
            // Copy into a plain HashMap snapshot before encoding.
            val snapshot = HashMap<String?, String?>(hashes)
            file.writeText(PolyPlusClient.JSON.encodeToString(snapshot))
        }.onFailure {
            // Keep the dirty flag so the next save attempt retries.
            dirty = true
        }
    }
}
