/*
 * Decides which bonus effects an avatar shows and supplies them from CosmeticAssetCache. Refs that
 * are not cached yet start a background load. Each ref has at most one load running at a time, and
 * each finished load sets a time before which the ref may not load again. wrap reuses a
 * BonusEffect for as long as the cache returns the same effect instance.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BonusRef

/**
 * The bonus (gadget) effects to render on an avatar. A player's own bonuses
 * show only while the toggle of [SLOT] is on for them; lobby bonuses from
 * [PreviewTryOn] take precedence and are shown regardless.
 */
object BonusEffects {
    /** The slot whose visibility toggle shows bonus effects. */
    val SLOT: BodySlot = BodySlot.EffectA

    // Back-off after a failed load, so a bad asset is not re-fetched every frame.
    private const val RETRY_MS = 60_000L

    // Wait before another load of a gadget whose last load succeeded.
    private const val INSTALL_MS = 2_000L

    // Gadgets currently being loaded, so a load isn't started twice.
    private val loading = ConcurrentHashMap.newKeySet<BonusRef>()

    // Earliest time each gadget may be loaded again.
    private val retryAt = ConcurrentHashMap<BonusRef, Long>()

    // Wrappers reused while the cached effect stays the same.
    private val wrapped = ConcurrentHashMap<BonusRef, BonusEffect>()

    /**
     * A non-null lobby list wins even when it is empty: the result is then empty, and neither the
     * owner's toggle nor the owner's own bonuses are consulted.
     */
    fun forPlayer(owner: UUID): List<BonusEffect> {
        PreviewTryOn.lobbyBonuses()?.let { return loaded(it) }
        if (!PolyPlusCosmeticsConfig.isVisible(SLOT, owner)) return emptyList()
        return loaded(BonusState.effectsFor(owner))
    }

    /**
     * Whether there are bonuses to show: the preview list when previewing,
     * otherwise the lobby list if there is one, else the owner's own bonuses.
     */
    fun active(owner: UUID?, preview: Boolean): Boolean {
        if (preview) return PreviewTryOn.previewBonuses().isNotEmpty()
        PreviewTryOn.lobbyBonuses()?.let { return it.isNotEmpty() }
        return owner != null && BonusState.hasBonuses(owner)
    }

    // Wrap the gadgets that are loaded and kick off the rest, so the ones that exist can show even
    // when a sibling is still downloading.
    fun loaded(refs: List<BonusRef>): List<BonusEffect> {
        if (refs.isEmpty()) return emptyList()
        // Stays null until the first loaded effect, so when every ref is missing the method
        // returns emptyList() without building a list.
        var out: ArrayList<BonusEffect>? = null
        for (ref in refs) {
            val effect = CosmeticAssetCache.getBonusEffect(ref)
            if (effect == null) {
                load(ref)
                continue
            }
            ((out ?: ArrayList<BonusEffect>(refs.size).also { out = it }) as ArrayList).add(wrap(ref, effect))
        }
        return out ?: emptyList()
    }

    // Drop wrappers whose effect is no longer the cached one.
    internal fun retainLoaded() {
        // Compares by identity: once the cache replaces or drops an effect, its wrapper is removed
        // and the next wrap builds a new one.
        wrapped.entries.removeIf { CosmeticAssetCache.getBonusEffect(it.key) !== it.value.cosmetic }
    }

    /**
     * The loading set is left alone, so a load already running still finishes and writes its retry
     * time after the reset.
     */
    internal fun reset() {
        wrapped.clear()
        retryAt.clear()
    }

    private fun wrap(ref: BonusRef, effect: AttachedCosmetic): BonusEffect {
        val cached = wrapped[ref]
        if (cached != null && cached.cosmetic === effect) return cached
        val created = BonusEffect(ref, effect)
        wrapped[ref] = created
        return created
    }

    /**
     * Refs without a url are never loaded, and calls made before the stored retry time are
     * skipped. If a load finishing at time t returns true, the next load may start from t+2000 ms;
     * otherwise it may start from t+60000 ms.
     */
    private fun load(ref: BonusRef) {
        if (ref.url == null) return
        val retry = retryAt[ref]
        if (retry != null && System.currentTimeMillis() < retry) return
        // add returns false when the ref is already loading, which limits concurrent callers to a
        // single coroutine per ref.
        if (!loading.add(ref)) return
        PolyPlusClient.SCOPE.launch {
            try {
                val fresh = CosmeticAssetCache.ensureBonusLoaded(ref)
                retryAt[ref] = System.currentTimeMillis() + if (fresh) INSTALL_MS else RETRY_MS
            } finally {
                // Runs even if ensureBonusLoaded throws, so the ref never stays stuck in loading.
                // In that case no retry time is written.
                loading.remove(ref)
            }
        }
    }
}
