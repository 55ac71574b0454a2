/*
 * Sweeps the cache base directory only when both the catalogue and the ownership list are known.
 * CacheEviction.obsolete chooses which on-disk names to delete, given the kept keys and a
 * recent-modification test. The evicting flag turns concurrent sweeps into no-ops, and parseLock
 * keeps the sweep from overlapping parsing. Each deletion holds that name's mutex from
 * downloadLocks. Deleted names lose their manifest and failed-parse entries. Leftover managed
 * manifest keys are dropped, then the manifest is saved.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Deletes cache directories no longer backed by the loaded catalogue, reclaiming disk space.
 * Directories modified within the last ten minutes are spared.
 */
internal suspend fun evictObsoleteDirs() {
    if (!CosmeticCatalog.isCatalogListed() || !CosmeticCatalog.isOwnershipListed()) return
    // A sweep is already running, so this request is redundant.
    if (!CosmeticAssetCache.evicting.compareAndSet(false, true)) return
    try {
        // Serialised against parsing.
        val removed = CosmeticAssetCache.parseLock.withLock {
            // Never evict against an unknown ownership list.
            if (!CosmeticCatalog.isOwnershipListed()) return@withLock 0

            // The kept keys and the clock are read once, so every directory is judged against the
            // same snapshot.
            val keep = CosmeticAssetCache.keptCacheKeys()
            val now = System.currentTimeMillis()
            var removed = 0
            // A null listing becomes an empty list. A name counts as recent when its lastModified
            // is under 600,000 ms before now. A vanished file reports 0, so it is never recent.
            for (dir in CacheEviction.obsolete(
                CosmeticAssetCache.baseDir.list()?.toList().orEmpty(),
                keep,
                { now - CosmeticAssetCache.baseDir.resolve(it).lastModified() < 600_000L },
            )) {
                // tryLock skips a name whose mutex is currently held rather than waiting on it.
                val lock = CosmeticAssetCache.downloadLocks.computeIfAbsent(dir) { Mutex() }
                // Never delete a directory another coroutine may be downloading into.
                if (!lock.tryLock()) continue
                try {
                    // Track only what was actually removed.
                    if (CosmeticAssetCache.baseDir.resolve(dir).deleteRecursively()) {
                        CosmeticAssetCache.hashManager.remove(dir)
                        // A deleted directory starts fresh, so it earns a clean parse attempt next time.
                        CosmeticAssetCache.failedParses.forget(dir)
                        removed++
                    }
                } finally {
                    lock.unlock()
                }
            }

            // Drop manifest entries for managed keys that are not kept and have no directory on disk.
            for (key in CosmeticAssetCache.hashManager.keys()) {
                // This catches managed keys outside the kept set whose directory is already gone,
                // such as one deleted by hand or in an earlier sweep.
                if (CacheEviction.managed(key) && key !in keep && !CosmeticAssetCache.baseDir.resolve(key).exists()) {
                    CosmeticAssetCache.hashManager.remove(key)
                }
            }

            removed
        }

        // The manifest is saved on every completed sweep, even when nothing was removed, and only
        // after parseLock is released.
        CosmeticAssetCache.hashManager.save()
        if (removed > 0) CosmeticAssetCache.LOGGER.info("Removed {} outdated cosmetic download(s) from disk", removed)
    } finally {
        // The flag is reset in finally, so an exception or cancellation cannot leave every later
        // sweep skipped.
        CosmeticAssetCache.evicting.set(false)
    }
}
