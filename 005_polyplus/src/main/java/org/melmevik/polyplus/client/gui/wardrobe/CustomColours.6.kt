/*
 * Works out which catalog variants share a palette with the cosmetics being edited, and which
 * palette should seed them or be written back. counterpartsOf looks up each id's group in
 * CosmeticCatalog and runs paletteCounterparts on it, giving a PaletteCounterparts split into
 * same-colourway ids and other ids. paletteWrites, designedTargets, sharedPalette and stalePalette
 * take that split together with lookup functions for ownership, equip state and palettes.
 * savedWorn, savedKept and localSaveOrder wrap CosmeticColors saved entries so they can be passed
 * in as those lookups.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.utils.ClientPlatform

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
    return { id -> CosmeticColors.saved(id).let { if (it.account == account) it.order else 0L } }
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
