/*
 * Tracks parse failures in one concurrent map from key to failed hash. Per-variant entries use
 * "cacheKey|variant" and bundle-wide ones use the bare cache key. Lookups check both keys, so a
 * bundle-wide failure also covers every variant, and recording again overwrites the stored hash.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.ConcurrentHashMap

/**
 * Memory of the `(cache key, variant)` entries whose parse failed, together with the hash that failed. A different
 * hash no longer counts as failed. Bundle-wide failures are keyed by the cache key alone.
 */
class ParseFailures {
    private val failed = ConcurrentHashMap<String, String>()

    fun record(cacheKey: String, hash: String, variant: String?, bundleWide: Boolean) {
        failed[if (bundleWide) cacheKey else variantKey(cacheKey, variant)] = hash
    }

    /** A failure counts only while the recorded hash matches the given one. */
    fun failed(cacheKey: String, hash: String, variant: String?): Boolean =
        failed[cacheKey] == hash || failed[variantKey(cacheKey, variant)] == hash

    /**
     * A null variant maps to the default name, so ("k", null) becomes "k|*default".
     */
    private fun variantKey(cacheKey: String, variant: String?) =
        "$cacheKey|${variant ?: DEFAULT_VARIANT}"

    fun forget(cacheKey: String) {
        // Drops the bundle-wide entry and all variant entries; matching on "k|" leaves keys such
        // as "k2" untouched.
        failed.keys.removeIf { it == cacheKey || it.startsWith("$cacheKey|") }
    }

    fun clear() = failed.clear()

    private companion object {
        const val DEFAULT_VARIANT = "*default"
    }
}
