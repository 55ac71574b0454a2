/*
 * Caches a hash per key, loaded lazily from the JSON file, and rewrites the file only after
 * updateHash has changed an entry.
 */
package org.melmevik.polyplus.client.utils

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * Thread-safe persistence of per-key hashes in a JSON file.
 */
class HashManager(private val file: File) {
    /**
     * Read or parse failures leave the map empty, so every key then looks stale.
     */
    private val hashes by lazy {
        ConcurrentHashMap<String, String>().apply {
            runCatching {
                val json = file.takeIf { it.exists() }?.readText().orEmpty()
                if (json.isNotBlank()) putAll(PolyPlusClient.JSON.decodeFromString<HashMap<String, String>>(json))
            }
        }
    }

    @Volatile
    private var dirty = false

    fun isCurrent(key: String, hash: String) = hashes[key] == hash

    /** Records [hash] for [key]; true when the entry actually changed. */
    fun updateHash(key: String, hash: String): Boolean {
        // put returns the old value; an identical hash leaves dirty unchanged.
        if (hashes.put(key, hash) == hash) return false
        dirty = true
        return true
    }

    @Synchronized
    fun save() {
        if (!dirty) return
        // Cleared before writing so updates during the write mark it again; a failed write
        // restores it.
        dirty = false
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(PolyPlusClient.JSON.encodeToString(HashMap(hashes)))
        }.onFailure { dirty = true }
    }
}
