/*
 * Holds the colour-editor state for one cosmetic card and drives its live preview and saves.
 * Opening builds a draft from the colourway's base colours overlaid with the stored palette, and
 * previews it on every id. Edits and resets replace the draft and preview it again. Saving masks
 * the draft, picks target cosmetics, takes the ColourSaves lock and writes to all targets in one
 * batch. The session token links a finished save to the editor session that started it. The editor
 * must be opened before a save does anything.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.cosmetics.colors.ColorSaveException
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalette
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes
import org.melmevik.polyplus.client.cosmetics.colors.CustomPaletteOrder
import org.melmevik.polyplus.client.cosmetics.colors.EditorSessions
import org.melmevik.polyplus.client.cosmetics.colors.OutfitAuraStep
import org.melmevik.polyplus.client.cosmetics.colors.PaletteJobs
import org.melmevik.polyplus.client.cosmetics.colors.PaletteSlot
import org.melmevik.polyplus.client.cosmetics.colors.SavedColors
import org.melmevik.polyplus.client.cosmetics.colors.auraPalette
import org.melmevik.polyplus.client.cosmetics.colors.outfitAuraStep
import org.melmevik.polyplus.client.cosmetics.colors.pairedOutcome
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Single-aura edits use run and multi-piece saves use hold on this one instance, so the two kinds
 * of edit exclude each other for the same id.
 */
private val paletteJobs = PaletteJobs()

/**
 * With six attempts, the waits between attempts are 2s, 4s, 8s and 16s, and the last one is 30s
 * because 32s is capped.
 */
private const val PALETTE_ATTEMPTS = 6

private const val PALETTE_RETRY_MS = 2_000L

private const val PALETTE_MAX_RETRY_MS = 30_000L

private val MAX_SLOT_LIST_HEIGHT = 168.dp

private val SLOT_ROW_HEIGHT = 24.dp

private val SWATCH_SIZE = 18.dp

/**
 * Runs [work] in the client scope and hands its result to [done] on the main thread. The colour save
 * held by [token] is finished once this is over, whether [work] succeeded or threw.
 */
internal fun launchHolding(
    token: Long,
    work: suspend () -> Result<Unit>,
    done: (Result<Unit>) -> Unit
) {
    PolyPlusClient.SCOPE.launch {
        try {
            val result = work()
            // done is reached only when work returns a Result; if work throws, done is skipped and
            // the exception leaves the coroutine after finish runs.
            ClientPlatform.runOnMain { done(result) }
        } finally {
            // Always closes the hold, even if the save throws.
            ColourSaves.finish(token)
        }
    }
}

/**
 * The wardrobe's "Custom" colour chip: clicking it opens the colour editor unless it is already open.
 */
@Composable
fun CustomColoursChip(colours: CustomColours) {
    // The click handler is remembered per colours instance, so recomposition reuses it rather than
    // building a new lambda.
    Chip(
        label = if (colours.saving) "Saving..." else "Custom",
        selected = colours.selected,
        onClick = remember(colours) { { if (!colours.editing) colours.open() } },
        enabled = !colours.saving,
        size = ControlSize.Compact,
        leading = { CustomSwatchStripes(colours) },
        trailing = null,
    )
}

/** A vertical stack of one stripe per recolor slot: its custom colour if set, else the palette default. */
@Composable
private fun CustomSwatchStripes(colours: CustomColours) {
    CosmeticColors.revision // read so the chip recomposes when the colours change
    // While editing, unsaved draft colours show; otherwise stored colours, where null becomes an
    // empty map so every slot falls back to the default.
    val shown = if (colours.editing) colours.draft else colours.stored().orEmpty()
    // Stripes follow the palette's customizable slot order, one per slot.
    val stripes = colours.palette.customizable.map { slot ->
        shown[slot.id] ?: colours.palette.baseColor(slot, colours.colorway)
    }
    Box(
        modifier = Modifier
            .size(13.dp, 20.dp)
            .clip(PolyTheme.shape(4.dp))
            .background(PolyTheme.current.chipBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Equal weights split the 20dp height evenly, so three slots give stripes of about
            // 6.67dp each.
            stripes.forEach { rgb -> Box(Modifier.fillMaxWidth().weight(1f).background(opaque(rgb))) }
        }
    }
}

@Composable
fun SaveColoursButton(colours: CustomColours, ready: Boolean, onStatus: (String) -> Unit) {
    val saving = colours.saving
    // On click, ColourSaves.note gets the current ids before save starts, and the callback turns
    // result.isSuccess into "Saved." or "Save failed.".
    TextButton(
        text = when {
            // Not ready wins over saving, so a loading list never shows "Saving...". The button is
            // disabled in both states, so no second save can start while one runs.
            !ready -> "Loading..."
            saving -> "Saving..."
            else -> "Save"
        },
        onClick = {
            ColourSaves.note(colours.ids, null)
            colours.save { result ->
                onStatus(
                    if (result.isSuccess) "Saved." else "Save failed.",
                )
            }
        },
        enabled = ready && !saving,
        style = ControlStyle.Primary,
        size = ControlSize.Compact,
    )
}

/** Each piece resolved to its variant for the given skin model, without duplicates. */
fun skinPieces(pieces: List<Int>, slim: Boolean) =
    pieces.map { CosmeticCatalog.resolveVariantForSkin(it, slim) }.distinct()

/**
 * The other variants in [group] that fit the same slots as [definition], split into those sharing its
 * colourway and the rest.
 */
fun paletteCounterparts(definition: CosmeticDefinition, group: List<CosmeticDefinition>): PaletteCounterparts {
    // Slots are compared as sets, so lists holding the same entries in another order or with
    // repeats count as fitting the same slots.
    val candidates = group.filter { it.id != definition.id && it.allowedSlots.toSet() == definition.allowedSlots.toSet() }
    val same = candidates.filter { it.variantName == definition.variantName }
    // Subtracting a set removes every occurrence, leaving the candidates whose variantName
    // differs.
    val others = candidates - same.toSet()
    return PaletteCounterparts(same.map { it.id }, others.map { it.id })
}

/**
 * [paletteCounterparts] for several cosmetic ids at once, looked up in the catalog, leaving out the ids themselves.
 */
internal fun counterpartsOf(ids: List<Int>): PaletteCounterparts {
    val same = mutableListOf<Int>()
    val others = mutableListOf<Int>()
    // An id with no definition or no group is skipped; return@forEach moves on to the next id
    // rather than leaving the function.
    ids.forEach { id ->
        val definition = CosmeticCatalog.getCosmeticDefinition(id) ?: return@forEach
        val group = CosmeticCatalog.groupContaining(id)?.variants ?: return@forEach
        val counterparts = paletteCounterparts(definition, group)
        // Counterparts of several ids can overlap or name each other, so duplicates are allowed to
        // build up here and are cleaned up below.
        same += counterparts.sameColourway
        others += counterparts.others
    }
    // An id that is a counterpart of another edited id is dropped, because it is already among the
    // edited ids.
    return PaletteCounterparts(
        same.filterNot { it in ids.toSet() }.distinct(),
        others.filterNot { it in ids.toSet() }.distinct(),
    )
}

/**
 * The ids a colour change should be written to: the edited ids, the owned same-colourway counterparts
 * whose worn or kept palette differs from [colors], and the owned, equipped other colourways that are
 * worn with a different palette.
 */
fun paletteWrites(
    ids: List<Int>, counterparts: PaletteCounterparts,
    colors: Map<String, Int>,
    owned: (Int) -> Boolean, equipped: (Int) -> Boolean, worn: (Int) -> Map<String, Int>?,
    kept: (Int) -> Map<String, Int>?,
): List<Int> {
    // A null worn or kept palette counts as different from colors, so an owned sibling with
    // nothing saved is always written.
    val siblings = counterparts.sameColourway.filter { owned(it) && it !in ids && (worn(it) != colors || kept(it) != colors) }
    // A null worn palette makes the let yield null, which fails == true, so unworn other
    // colourways are never written.
    val wornElsewhere = counterparts.others.filter { owned(it) && it !in ids && equipped(it) && worn(it)?.let { palette -> palette != colors } == true }
    // The edited ids come first in their given order, and distinct keeps only the first occurrence
    // of each id.
    return (ids + siblings + wornElsewhere).distinct()
}

/**
 * The edited pieces and their owned same-colourway counterparts, keeping only those that wear a palette.
 */
fun designedTargets(
    ids: List<Int>, counterparts: PaletteCounterparts,
    owned: (Int) -> Boolean, worn: (Int) -> Map<String, Int>?,
): List<Int> =
    (ids + counterparts.sameColourway.filter(owned)).distinct().filter { worn(it) != null }

/** The worn and kept palettes saved for a cosmetic. */
internal fun savedWorn(id: Int) = CosmeticColors.saved(id).worn

internal fun savedKept(id: Int) = CosmeticColors.saved(id).kept

/** The save order of each cosmetic's palette for the local account; 0 for saves made under another account. */
internal fun localSaveOrder(): (Int) -> Long {
    // The account is read once, when the lookup is built, so the returned function does not notice
    // a later account change.
    val account = ClientPlatform.localPlayerUuid()
    // A zero order never beats newestPalette's baseline, so saves made under another account
    // cannot be the newest palette.
    return { id -> paletteOrderOf(account, id) }
}

/**
 * The palette to seed the given cosmetics with, as chosen by [sharedPaletteSource].
 */
fun sharedPalette(
    ids: List<Int>, counterparts: PaletteCounterparts,
    worn: (Int) -> Map<String, Int>?,
    remembered: (Int) -> Map<String, Int>?,
    order: (Int) -> Long = { 0L },
): Map<String, Int>? = sharedPaletteSource(ids, counterparts, worn, remembered, order)?.colors

/**
 * [sharedPalette] together with the order of the palette it picked: the newest remembered palette among
 * the ids and their counterparts, else the first remembered one of the ids, then of the same colourway,
 * else the first worn and then the first remembered one of the other colourways, at order 0.
 */
fun sharedPaletteSource(
    ids: List<Int>, counterparts: PaletteCounterparts,
    worn: (Int) -> Map<String, Int>?,
    remembered: (Int) -> Map<String, Int>?,
    order: (Int) -> Long = { 0L },
): PaletteSource? =
    newestPalette(ids + counterparts.sameColourway + counterparts.others, remembered, order)
        ?: (
            ids.firstNotNullOfOrNull(remembered)
                ?: counterparts.sameColourway.firstNotNullOfOrNull(remembered)
                ?: counterparts.others.firstNotNullOfOrNull(worn)
                ?: counterparts.others.firstNotNullOfOrNull(remembered)
            )?.let { PaletteSource(it, 0L) }

/** The remembered palette of [candidates] with the highest order above 0, with that order, or null. */
private fun newestPalette(candidates: List<Int>, remembered: (Int) -> Map<String, Int>?, order: (Int) -> Long): PaletteSource? {
    var newest: PaletteSource? = null
    for (id in candidates) {
        val at = order(id)
        // The comparison is strict and starts from 0, so orders of 0 or below never qualify and
        // ties keep the earlier id. For example, with orders 3, 5, 5 for A, B and C, where A has
        // no remembered palette, B is picked at 5.
        if (at <= (newest?.order ?: 0L)) continue
        // If no palette is remembered, continue runs before the assignment, so newest stays as it
        // was.
        newest = PaletteSource(remembered(id) ?: continue, at)
    }
    return newest
}

/**
 * The shared palette for [id] when it differs from the palette [id] is wearing; null if it wears none,
 * no shared palette is found, or the two match.
 */
fun stalePalette(
    id: Int, counterparts: PaletteCounterparts,
    worn: (Int) -> Map<String, Int>?,
    remembered: (Int) -> Map<String, Int>?, order: (Int) -> Long,
): PaletteSource? =
    worn(id)?.let { savedAt ->
        sharedPaletteSource(listOf(id), counterparts, worn, remembered, order).takeIf { it != null && it.colors != savedAt }
    }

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

                OutfitAuraStep.Clear -> CosmeticColors.set(aura, colors = null, account, look)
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
    launchHolding(token, { saveAllOrNone(active, account, look, call = { id, seen -> useDesignedColoursItem(id, seen, account) }) }, onResult)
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
    val results = coroutineScope { saveAllOrNoneResults(ids, call, look) }
    // The pre-save snapshot goes to restoreOnFailure, which pairedOutcome gets along with the
    // per-piece results.
    val committed = pairedOutcome(results) { saved -> restoreAllSucceeded(saved, ids, before, account, look) }
    if (committed.isSuccess) onSaved()
    committed
}

// Whether a colour save is pending for any piece of the [variants].
fun coloursSaving(variants: Collection<CosmeticVariantUi>): Boolean =
    ColourSaves.pending(variants.flatMap { it.pieces })

/**
 * Checks the item's own member ids together with every variant's pieces, so a save on either kind
 * of id counts as pending.
 */
fun coloursSaving(item: CosmeticUiItem): Boolean =
    ColourSaves.pending(item.memberIds + item.variants.flatMap { it.pieces })

/**
 * The message of a [ColorSaveException], or [fallback] for any other error
 * or when the exception carries no message.
 */
fun colourFailureMessage(error: Throwable, fallback: String): String =
    (error as? ColorSaveException)?.message ?: fallback

// Forces full alpha on an RGB value.
private fun opaque(rgb: Int): Color = Color(rgb or 0xFF000000.toInt())

/**
 * Masking to the low 24 bits drops any alpha, and %06X zero-pads, so 0xFF12AB34 gives "#12AB34"
 * and 0xFF gives "#0000FF".
 */
private fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

/**
 * Reads the palette held in [paletteState].
 */
private fun readPalette(paletteState: MutableState<CosmeticPalette>): CosmeticPalette = paletteState.value

/**
 * Stores a replacement palette in [paletteState].
 */
private fun writePalette(
    paletteState: MutableState<CosmeticPalette>,
    palette: CosmeticPalette,
) {
    // The whole palette is replaced rather than edited in place, so setting the state's value is
    // what Compose sees as a change.
    paletteState.value = palette
}

/**
 * Reads the latest status callback.
 */
private fun readLatestStatus(latestStatus: State<(String) -> Unit>): (String) -> Unit = latestStatus.value

/**
 * Works out the next outfit aura step from the remembered colours of [aura]
 * and the palette it shares with its counterparts.
 */
private fun applyOutfitAuraStep(
    aura: Int,
    counterparts: PaletteCounterparts,
    order: (Int) -> Long,
    color: Int?,
    resend: Boolean,
): OutfitAuraStep {
    // The shared palette is resolved for this single aura id, with CosmeticColors supplying both
    // local and remembered colours and order ranking the ids.
    val latest = sharedPalette(listOf(aura), counterparts, CosmeticColors::localColors, CosmeticColors::remembered, order)
    // The aura's remembered colours and the shared result are passed in that order, while color
    // and resend go through unchanged.
    return outfitAuraStep(CosmeticColors.remembered(aura), latest, color, resend)
}

/**
 * Releases the editor when the composable leaves the composition.
 */
private fun rememberCustomColoursDisposable(
    colours: CustomColours,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.onDispose { colours.close() }

/**
 * Content of [CustomColoursChip]: the custom swatch stripes.
 */
@Composable
private fun customColoursChipBody(colours: CustomColours) = CustomSwatchStripes(colours)

/** Content of [SlotList]: a column of slot rows. */
@Composable
private fun slotListBody(colours: CustomColours) {
    // Rows are spaced 4.dp apart, and no spacing is added before the first row or after the last.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One row is drawn per slot in palette order, so an empty slot list gives an empty column.
        colours.palette.slots.forEach { slot ->
            SlotRow(colours, slot)
        }
    }
}

/** Notes and reports the save result: a success message or the translated failure message. */
private fun saveColoursResult(
    colours: CustomColours,
    onStatus: (String) -> Unit,
    result: Result<Unit>,
) {
    // A result without an exception counts as success, and any exception becomes a failure
    // message.
    val message =
        result.exceptionOrNull()?.let {
            // Only a ColorSaveException that carries a message supplies its own text, and every
            // other error shows this generic text.
            colourFailureMessage(it, "Couldn't save your colors. Try again.")
        } ?: "Saved your colors."
    // The message is noted against all of the editor's ids before onStatus runs, so it is stored
    // by the time the callback sees it.
    ColourSaves.note(colours.ids, message)
    onStatus(message)
}

/** Dims a locked or saving slot row. */
private fun slotRowGraphics(
    locked: Boolean,
    saving: Boolean,
    theme: PolyThemeData,
    scope: GraphicsLayerScope,
) {
    // Either flag alone dims the row to the theme's disabled alpha, and only a row that is neither
    // locked nor saving is drawn fully opaque.
    scope.alpha = if (locked || saving) theme.disabledAlpha else 1f
}

/** Applies a changed colour to this slot. */
private fun slotColourChanged(
    colours: CustomColours,
    slot: PaletteSlot,
    colour: Int,
) = colours.change(slot.id, colour)

/** Applies a picked colour to this slot, if there is one. */
private fun slotColourPicked(
    colours: CustomColours,
    slot: PaletteSlot,
    picked: Int?,
) = picked?.let { colours.change(slot.id, it) }

/** The account's save order for a colour id. */
private fun paletteOrderOf(account: UUID, id: Int): Long = CustomPaletteOrder.of(account, id)

/** Default order for [sharedPalette]: every id ranks the same. */
private fun sharedPaletteZeroOrder(index: Int): Long = 0L

/** Default order for the shared palette source: every id ranks the same. */
private fun sharedPaletteSourceZeroOrder(index: Int): Long = 0L

/** One palette slot: the base-colour swatch plus the slot name. A customisable slot opens an
 *  inline colour picker on it; a locked slot shows a lock and does not. */
@Composable
fun SlotRow(colours: CustomColours, slot: PaletteSlot) {
    val theme = PolyTheme.current
    val locked = !slot.customizable
    val saving = colours.saving
    // A draft entry for this slot wins over the palette's base colour for the current colorway, so
    // unsaved edits show at once in the swatch and hex text.
    val value = colours.draft[slot.id] ?: colours.palette.baseColor(slot, colours.colorway)
    val swatchShape = PolyTheme.shape(6.dp)
    Row(
        Modifier.fillMaxWidth().height(SLOT_ROW_HEIGHT).graphicsLayer {
            // The row's look for locked and saving states is applied in the graphics layer by
            // slotRowGraphicsLayer rather than by changing the layout.
            slotRowGraphics(locked, saving, theme, this)
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A locked slot's swatch is inert: no control and no popup.
        Box {
            // Clipping comes before the background so the fill stays inside the rounded swatch
            // shape.
            val base = Modifier.size(SWATCH_SIZE)
                .clip(swatchShape)
                .background(opaque(value))
                .border(1.dp, theme.borderColor, swatchShape)
            Box(
                if (locked) base else base.control(
                    label = "Change ${slot.name}",
                    onClick = { colours.openSlot = if (colours.openSlot == slot.id) null else slot.id },
                    enabled = !saving,
                    shape = swatchShape,
                    focusable = false,
                    indication = null,
                ),
            )
            // Saving hides the popup even while openSlot still names this slot, and clicks are
            // disabled meanwhile.
            if (!locked && !saving && colours.openSlot == slot.id) {
                AuraColorPopup(
                    initial = value,
                    onPreview = { slotColourChanged(colours, slot, it) },
                    onCommit = { slotColourPicked(colours, slot, it) },
                    // Only close if this slot is still the open one.
                    onClose = { if (colours.openSlot == slot.id) colours.openSlot = null },
                )
            }
        }
        Text(
            slot.name,
            modifier = Modifier.weight(1f),
            color = theme.textColor,
            style = theme.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (locked) {
            ThemedIcon("lock", theme.textColorSecondary, 12.dp)
            Text("Locked", color = theme.textColorSecondary, style = theme.typography.small)
        } else {
            // Editable slots show their colour as hex.
            Text(hex(value), color = theme.textColorSecondary, style = theme.typography.small)
        }
    }
}

/**
 * Colour editor state for one cosmetic card: a [draft] palette shared by the
 * cosmetics in [ids], previewed live and saved to them and their counterparts.
 */
class CustomColours(val ids: List<Int>, val palette: CosmeticPalette, val colorway: String?) {


	/**
	 * Uses ids.first(), so ids must not be empty or this throws.
	 */
	private val primary: Int get() = ids.first()

	/** Counterpart cosmetics of [ids]. */
	private val counterparts by lazy { counterpartsOf(ids) }

	/** Ids held by [ColourSaves] while a save for this card is in flight. */
	private val lockIds by lazy { ColourSaves.group(ids + counterparts.sameColourway + counterparts.others) }

	/**
	 * Hands out the session tokens that open() stores and that save() checks with owns().
	 */
	private val sessions = EditorSessions()

	/** Token of the current editor session, checked before closing after a save. */
	private var session = 0L

	/** The palette slot whose colour picker is open, if any. */
	var openSlot: String? by mutableStateOf(null)

	/**
	 * Only open() and close() change this.
	 */
	var editing by mutableStateOf(false)
		private set

	/** Colours being edited, by palette slot. */
	var draft by mutableStateOf(emptyMap<String, Int>())
		private set

	/** Whether the user changed the draft in this session. */
	private var touched = false

	/** Whether the draft was loaded after the saved palettes arrived. */
	private var draftFromSaved = false

	/** Whether a colour save holding these ids is in flight. */
	val saving: Boolean get() = ColourSaves.pending(lockIds)

	/** Whether the primary cosmetic has custom colours applied locally. */
	val active: Boolean get() = CosmeticColors.revision.let { CosmeticColors.localColors(primary) != null }

	/**
	 * True while editing, or when local custom colours exist for the primary id.
	 */
	val selected: Boolean get() = editing || active

	/** The saved palette shared across [ids] and their counterparts, if any. */
	fun stored(): Map<String, Int>? = sharedPalette(
		ids, counterparts,
		CosmeticColors::localColors, CosmeticColors::remembered, localSaveOrder()
	)

	/** Whether the saved palettes have loaded. */
	val ready: Boolean get() = CosmeticColors.revision.let { CosmeticColors.palettesLoaded }

	/** Opens the editor on a fresh draft and previews it. */
	fun open() {
		// Does nothing while a save is in flight, so a write in progress never has its draft
		// reloaded.
		if (saving) return
		// Clearing touched lets refreshDraft replace this draft once the palettes load.
		touched = false
		loadDraft()
		session = sessions.open()
		editing = true
		preview()
	}

	/**
	 * Reloads the draft once the saved palettes arrive, unless the user has
	 * already changed it.
	 */
	fun refreshDraft() {
		// Reloads at most once per open. After a load with palettes ready, draftFromSaved stays
		// true, and any user change sets touched.
		if (editing && !touched && !draftFromSaved && ready) {
			loadDraft()
			preview()
		}
	}

	/**
	 * Loads the colourway's base colours, overlaid with the stored colours of
	 * slots the palette can customise.
	 */
	private fun loadDraft() {
		// Records whether palettes were loaded at load time. A draft built earlier is then
		// eligible for refreshDraft.
		draftFromSaved = CosmeticColors.palettesLoaded
		val stored = stored().orEmpty()
		val baseColours = palette.baseColors(colorway)
		// Stored values win over base ones because the right map wins in plus. Slots the palette
		// cannot customise are dropped. For example, base {a:1,b:2} with stored {b:5,c:9} and
		// customisable a,b gives {a:1,b:5}.
		draft = baseColours + stored.filterKeys { id -> palette.customizable.any { it.id == id } }
	}

	fun change(slot: String, rgb: Int) {
		if (saving) return
		touched = true
		// Masking drops the alpha byte: 0xFF112233 is stored as 0x112233.
		draft = draft + (slot to (rgb and RGB_MASK))
		preview()
	}

	fun resetDraft() {
		if (saving) return
		// Marks the draft touched so a late refreshDraft cannot overwrite the reset.
		touched = true
		draft = palette.baseColors(colorway)
		preview()
	}

	/**
	 * Saves the masked draft to every target cosmetic, holding the colour-save
	 * lock until all writes finish.
	 */
	fun save(onResult: (Result<Unit>) -> Unit) {
		if (!editing) return
		// A snapshot of the draft, so later edits change neither what is written nor the closeIf
		// comparison.
		val colors = masked(draft)
		val targets = paletteWrites(
			ids, counterparts, colors,
			owned = CosmeticCatalog.ownedCosmeticIds()::contains,
			equipped = CosmeticCatalog.localEquipped().ids().toHashSet()::contains,
			worn = ::savedWorn, kept = ::savedKept
		)
		val account = ClientPlatform.localPlayerUuid()
		val group = (ids + counterparts.sameColourway + counterparts.others).toSet()
		// If the lock is already held, onResult gets the refused result and nothing is written.
		val look = ColourSaves.start(lockIds) ?: return onResult(ColourSaves.refused())
		openSlot = null
		// Captured now, so a save finishing after a close and reopen does not close the newer
		// session.
		val token = session
		launchForAll(
			look, onResult, account, targets,
			// close only if the same session is still showing the saved colours
			closeIf = { sessions.owns(token) && masked(draft) == colors },
			onSaved = { CustomPaletteOrder.mark(account, targets) },
			afterSaved = { reconcileWornPalettes(group) }
		) { id, gen -> CosmeticColors.set(id, colors, account, gen) }
	}

	/** Closes the editor and ends the preview of every id. */
	fun close() {
		openSlot = null
		editing = false
		sessions.close()
		// Only ids were previewed, so only they end their preview.
		ids.forEach { CosmeticColors.endPreview(it) }
	}

	/** Reverts the owned targets to the designed colours. */
	fun useDesigned(onResult: (Result<Unit>) -> Unit) {
		if (saving) return onResult(ColourSaves.refused())
		// The editor closes before the revert starts, even if the lock is then refused.
		close()
		val targets = designedTargets(
			ids, counterparts,
			owned = CosmeticCatalog.ownedCosmeticIds()::contains,
			worn = ::savedWorn
		)
		if (targets.isEmpty()) return
		val token = ColourSaves.start(lockIds) ?: return onResult(ColourSaves.refused())
		val account = ClientPlatform.localPlayerUuid()
		launchForAll(token, onResult, account, targets) { id, look ->
			CosmeticColors.deactivate(id, account, look)
		}
	}

	/**
	 * Runs [call] for each target while holding [token], passing the
	 * [CosmeticColors.lookGeneration] taken at launch. On success the editor
	 * closes if [closeIf] allows it; [onResult] is always told, and
	 * [afterSaved] runs after a successful batch.
	 */
	private fun launchForAll(
		token: Long,
		onResult: (Result<Unit>) -> Unit,
		account: UUID,
		targets: List<Int>,
		closeIf: () -> Boolean = { false },
		onSaved: () -> Unit = {},
		afterSaved: () -> Unit = {},
		call: suspend (Int, Long) -> Result<Unit>,
	) {
		// Read once, so every write in the batch carries the same look generation.
		val gen = CosmeticColors.lookGeneration()
		launchHolding(
			token,
			{ saveAllOrNone(targets, account, gen, onSaved, call) }
		) {
			// The editor closes before onResult is told, and afterSaved runs only after a success.
			if (it.isSuccess && closeIf()) close()
			onResult(it)
			if (it.isSuccess) afterSaved()
		}
	}

	/** Keeps only the RGB bits of each colour. */
	private fun masked(colors: Map<String, Int>) = colors.mapValues { (_, rgb) -> rgb and RGB_MASK }

	private fun preview() = ids.forEach { CosmeticColors.preview(it, draft) }

	private companion object {
		/**
		 * Keeps the low 24 bits: red, green and blue.
		 */
		const val RGB_MASK = 0xFFFFFF
	}

}
