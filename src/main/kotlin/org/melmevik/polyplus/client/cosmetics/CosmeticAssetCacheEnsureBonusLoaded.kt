/*
 * Loads a bonus cosmetic's effect. It checks the loaded and failed sets first, then downloads and
 * unpacks the archive under a per-key lock when the stored hash is stale or the folder is missing.
 * The folder is then parsed under the shared parse lock and the result is handed to installOnMain.
 * All state lives in CosmeticAssetCache: bonusEffects, failedBonuses, downloadLocks, hashManager
 * and generation.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.minecraft.class_2960

import org.melmevik.polyplus.client.cosmetics.assets.AssetArchive
import org.melmevik.polyplus.client.cosmetics.assets.AttachedCosmeticParser
import org.melmevik.polyplus.client.cosmetics.assets.RejectedArchiveException
import org.melmevik.polyplus.client.network.http.responses.BonusRef

/**
 * Downloads (or re-uses) a bonus cosmetic's archive, parses the effect it carries and
 * hands it to the main thread for installation in [CosmeticAssetCache.BONUS_SLOT] under
 * the negated bonus id.
 *
 * Archives that are rejected or fail to parse are remembered and not tried again.
 *
 * @return `true` when the bonus's effect is already loaded or has been handed over for installation.
 */
internal suspend fun CoroutineScope.ensureBonusLoaded(ref: BonusRef): Boolean {
    // A bonus without a key or URL is never loaded. An already loaded key returns true without
    // touching the disk.
    val key = CosmeticAssetCache.bonusKey(ref) ?: return false
    if (CosmeticAssetCache.bonusEffects.containsKey(key)) return true
    if (key in CosmeticAssetCache.failedBonuses) return false
    val url = ref.url ?: return false

    return try {
        if (!CosmeticAssetCache.ensureBaseDir()) return false

        val folder = CosmeticAssetCache.baseDir.resolve(key).toPath()
        // Each key gets one Mutex, created on first use, so two coroutines never download into the
        // same folder at once. Different keys can run in parallel.
        CosmeticAssetCache.downloadLocks.computeIfAbsent(key) { Mutex() }.withLock {
            // Fetch again only when the stored hash is outdated or the folder is gone.
            if (!CosmeticAssetCache.hashManager.isCurrent(key, ref.hash) || !folder.toFile().exists()) {
                // The folder is cleared first so no files from an older archive stay beside the
                // new ones.
                folder.toFile().deleteRecursively()
                val archive = CosmeticAssetCache.download(url, CosmeticAssetCache.EFFECT_LIMITS.maxDownloadBytes)
                CosmeticAssetCache.verifyHash(ref.hash, "Bonus ${ref.id}", archive)
                AssetArchive.materialize(archive, folder, CosmeticAssetCache.EFFECT_LIMITS)
                // The hash is stored only after the archive is verified and unpacked. If an
                // earlier step throws, the key stays stale and is fetched again on the next call.
                CosmeticAssetCache.hashManager.updateHash(key, ref.hash)
                CosmeticAssetCache.hashManager.save()
            }
        }

        // Generation at parse time, passed on to installOnMain.
        val generation = CosmeticAssetCache.generation
        // One lock serializes parsing across all callers.
        val parsed = CosmeticAssetCache.parseLock.withLock {
            AttachedCosmeticParser.parse(
                id = -(ref.id),
                sceneRoot = folder,
                slot = CosmeticAssetCache.BONUS_SLOT,
                contentHash = ref.hash,
                baseId = "bonuses/$key",
                revision = CosmeticRevision.of(ref.hash, ref.url),
            )
        }
        if (parsed == null) {
            CosmeticAssetCache.failedBonuses += key
            return false
        }

        parsed.cosmetic.scene.isBonus = true
        // The generation read before parsing goes to installOnMain together with parsed::discard.
        // The block publishes the effect under the key and calls assetsDeparted if the bonus is no
        // longer wanted.
        CosmeticAssetCache.installOnMain(generation, null, emptyArray<class_2960>(), parsed::discard) {
            CosmeticAssetCache.bonusEffects[key] = parsed.publish()
            if (!CosmeticAssetCache.bonusWanted(key)) CosmeticSync.assetsDeparted()
        }
        true
    } catch (e: Throwable) {
        // ensureActive rethrows only when this coroutine itself was cancelled. Otherwise the
        // exception falls through to logging and false.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        // A rejected archive is not tried again.
        if (e is RejectedArchiveException) CosmeticAssetCache.failedBonuses += key
        // Errors other than RejectedArchiveException, such as DownloadStatusException, are logged
        // but not put in failedBonuses, so a later call tries again.
        CosmeticAssetCache.LOGGER.error("Failed to load the effect of bonus {}", ref.id, e)
        false
    }
}
