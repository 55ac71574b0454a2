/*
 * Runs wardrobe colour edits one piece at a time through a shared PaletteJobs, so each edit reads
 * and writes saved colours only while it holds that piece's slot. applyOutfitAura captures the
 * look generation and palette order on the caller's side, then drops the edit if the look has gone
 * stale. Otherwise it writes, clears or only marks the palette order. useDesignedColours and
 * saveAllOrNone save several pieces together under all their slots, and they snapshot the earlier
 * colours so a failed save can be rolled back.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CustomPaletteOrder
import org.melmevik.polyplus.client.cosmetics.colors.OutfitAuraStep
import org.melmevik.polyplus.client.cosmetics.colors.PaletteJobs
import org.melmevik.polyplus.client.cosmetics.colors.SavedColors
import org.melmevik.polyplus.client.cosmetics.colors.auraPalette
import org.melmevik.polyplus.client.cosmetics.colors.pairedOutcome
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Single-aura edits use run and multi-piece saves use hold on this one instance, so the two kinds
 * of edit exclude each other for the same id.
 */
private val paletteJobs = PaletteJobs()

/**
 * The before value is used only when the edit did not wait for its slot; after a wait, the saved
 * colour is read again inside the slot.
 */
fun applyOutfitAura(aura: Int, color: Int?, before: SavedColors?): Job {
    val account = ClientPlatform.localPlayerUuid()
    // The look at launch time: if it has gone stale by the time the edit runs,
    // the edit is dropped.
    val look = CosmeticColors.lookGeneration()
    // The order and counterparts are read before launch, so the edit uses them as they were when
    // it was called.
    val order = localSaveOrder()
    val counterparts = counterpartsOf(listOf(aura))

    // UNDISPATCHED runs the coroutine on the calling thread up to its first suspension before the
    // Job is returned.
    return PolyPlusClient.SCOPE.launch(start = CoroutineStart.UNDISPATCHED) {
        // The whole edit runs under the slot, never a snapshot read outside it.
        paletteJobs.run(aura) { waited ->
            val linked = if (CosmeticColors.lookStale(aura, look)) {
                null
            } else if (color != null ||
                CosmeticColors.outfitAuraCleared(aura, if (waited) CosmeticColors.saved(aura) else before)
            ) {
                applyOutfitAuraStep(aura, counterparts, order, color, waited)
            } else {
                null
            }
            // The palette order is marked only when propagate returns a success holding true; a
            // failure or false leaves it unmarked.
            when (linked) {
                is OutfitAuraStep.Write -> if (
                    CosmeticColors.propagate(aura, account, look) {
                        // The commit rebuilds the step the same way the build did.
                        (applyOutfitAuraStep(aura, counterparts, order, color, waited) as? OutfitAuraStep.Write)?.colors
                            ?: auraPalette(CosmeticColors.remembered(aura), color)
                    }.getOrNull() == true
                ) CustomPaletteOrder.mark(account, listOf(aura))

                OutfitAuraStep.Clear -> CosmeticColors.set(aura, color = null, account, look)
                OutfitAuraStep.Settled -> {
                    // Nothing to write, but a picked or remembered colour still
                    // marks the palette.
                    if (color != null || CosmeticColors.remembered(aura) != null) {
                        CustomPaletteOrder.mark(account, listOf(aura))
                    }
                }
                // Reached when the look was stale or there was nothing to apply.
                null -> Unit
            }
        }
    }
}
fun useDesignedColours(representatives: List<Int>, onResult: (Result<Unit>) -> Unit) {
    // Only pieces that have local designed colours can be used.
    val active = (skinPieces(representatives, slim = true) + skinPieces(representatives, slim = false))
        .distinct()
        .filter { CosmeticColors.localColors(it) != null }
    // Returns without calling onResult when no piece has local colours.
    if (active.isEmpty()) return
    val token = ColourSaves.start(representatives + active)
    // A null token ends the call, and onResult gets ColourSaves.refused() instead of a save
    // result.
    if (token == null) {
        onResult(ColourSaves.refused())
        return
    }
    val account = ClientPlatform.localPlayerUuid()
    val look = CosmeticColors.lookGeneration()
    launchHolding(token, { saveAllOrNone(active, account, look, call = designedColourSave(account)) }, onResult)
}

/**
 * A wardrobe save is all-or-none: either every piece in [ids] takes the
 * colour or none does. The colours saved before the call are handed to the
 * outcome, and [onSaved] runs only when the save succeeds.
 *
 * Runs while holding the slots of all the pieces.
 */
internal suspend fun saveAllOrNone(
    ids: List<Int>,
    account: java.util.UUID,
    look: Long,
    onSaved: () -> Unit = {},
    call: suspend (Int, Long) -> Result<Unit>,
): Result<Unit> = paletteJobs.hold(ids) {
    // The snapshot is taken inside hold, so no other edit can change these pieces between the
    // snapshot and the save.
    val before = ids.associateWith { CosmeticColors.saved(it) }
    val results = coroutineScope { saveResults(ids, call, look) }
    // The pre-save snapshot goes to restoreOnFailure, which pairedOutcome gets along with the
    // per-piece results.
    val committed = pairedOutcome(results, restoreOnFailure(ids, before, account, look))
    if (committed.isSuccess) onSaved()
    committed
}
