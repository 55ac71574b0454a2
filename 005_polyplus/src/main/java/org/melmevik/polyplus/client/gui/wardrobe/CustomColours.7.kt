/*
 * Schedules background palette writes for worn cosmetics whose local palette looks stale next to
 * their counterparts. There are two ways in: syncWornPalettes takes an equipped list, and
 * reconcileWornPalettes takes the worn members of a group. Each one captures the account, look
 * generation and save order on the calling thread, then launches on PolyPlusClient.SCOPE and sends
 * each cosmetic through refreshWornPalette. The single shared PaletteJobs instance coordinates
 * them: sync checks busy and then claims each id, while reconcile holds each id as it runs.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CustomPaletteOrder
import org.melmevik.polyplus.client.cosmetics.colors.PaletteJobs
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Queued / in-flight palette background jobs, keyed per cosmetic — shared by the sync + reconcile paths. */
private val paletteJobs = PaletteJobs()

/**
 * Background-writes the palette of every worn cosmetic whose local palette looks stale against its
 * counterparts. Cosmetics that already have a job queued or running are skipped, and each remaining one is
 * claimed before its write is launched. No-op until [CosmeticColors] has loaded its palettes.
 */
fun syncWornPalettes(equipped: Collection<Int>) {
    if (!CosmeticColors.palettesLoaded) return
    val account = ClientPlatform.localPlayerUuid()
    // Captured at schedule time so a stale writeback targets the account + look it was issued for.
    val look = CosmeticColors.lookGeneration()
    // The order function is fetched once and used for both the scheduling check and the later
    // write.
    val order = localSaveOrder()
    // distinct() stops a cosmetic listed twice from being checked or claimed twice, and mapNotNull
    // keeps only the pairs this pass claimed.
    val stale = equipped.distinct().mapNotNull { id ->
        if (paletteJobs.busy(id)) return@mapNotNull null // a pass is already queued/running for it
        val counterparts = counterpartsOf(listOf(id)) // the cosmetic + its counterparts
        when {
            // Only a cosmetic whose palette looks stale against its counterparts needs a write.
            stalePalette(id, counterparts, CosmeticColors::localColors, CosmeticColors::remembered, order) == null -> null
            // A claim is tried only after the staleness check, so a cosmetic needing no write is
            // never claimed here.
            paletteJobs.claim(id) -> id to counterparts // still unclaimed, so this pass owns it
            else -> null
        }
    }
    // When nothing was claimed, no coroutine is launched.
    if (stale.isEmpty()) return
    PolyPlusClient.SCOPE.launch {
        // Claimed cosmetics run one after another inside a single coroutine, not in parallel.
        stale.forEach { (id, counterparts) ->
            paletteJobs.runClaimed(id) { refreshWornPalette(id, counterparts, account, look, order) }
        }
    }
}

/**
 * Refreshes the palettes of the locally worn cosmetics that belong to [group], holding one palette job per
 * cosmetic while it runs. No-op until [CosmeticColors] has loaded its palettes or when none of [group] is worn.
 */
private fun reconcileWornPalettes(group: Set<Int>) {
    if (!CosmeticColors.palettesLoaded) return
    val worn = CosmeticCatalog.localEquipped().ids().filter { it in group }.distinct()
    if (worn.isEmpty()) return
    val account = ClientPlatform.localPlayerUuid()
    val look = CosmeticColors.lookGeneration()
    val order = localSaveOrder()
    // Each candidate with its family captured at schedule time.
    val checks = worn.map { it to counterpartsOf(listOf(it)) }
    PolyPlusClient.SCOPE.launch {
        // Reconcile does no staleness or busy pre-check of its own; staleness is left to the block
        // passed to propagate.
        checks.forEach { (id, counterparts) -> paletteJobs.hold(listOf(id)) { refreshWornPalette(id, counterparts, account, look, order) } }
    }
}

/**
 * Writes the stale palette of one worn cosmetic across its family through [CosmeticColors.propagate]. When the
 * write succeeds and actually wrote something, the save order of the written palette is raised in
 * [CustomPaletteOrder].
 */
private suspend fun refreshWornPalette(
    id: Int,
    counterparts: PaletteCounterparts,
    account: UUID,
    look: Long,
    order: (Int) -> Long,
) {
    // The palette that was written, remembered so its save order can be raised afterwards.
    var source: PaletteSource? = null
    CosmeticColors.propagate(id, account, look) {
        // Staleness is computed again here instead of reusing the scheduling result, so the
        // written palette reflects the colours at write time; a null result leaves source null.
        stalePalette(id, counterparts, CosmeticColors::localColors, CosmeticColors::remembered, order)
            .also { source = it }?.colors
    }.onSuccess { wrote ->
        val written = source
        // The order is raised only when propagate reported a write and the block returned a
        // palette; a failed result skips onSuccess entirely.
        if (wrote && written != null) {
            CustomPaletteOrder.raise(account, id, written.order)
        }
    }
}
