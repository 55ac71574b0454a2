/*
 * Builds the flat list of entries for the wardrobe's capes tab: a summary entry, then, for each
 * provider in the order CapeOrder.available() returns, a group header followed by either that
 * provider's capes or a single explanatory note. Each group's equipped flag comes from that
 * provider's own state. The matches predicate filters capes by name for search. Cosmetica capes
 * are added by addCosmeticaCapes, which requests a refresh and then chooses between capes, a
 * failure note, a loading note and two kinds of empty note.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.compat.capes.CosmeticaCapeSource

private const val WINNER_POLL_MS = 500L

private const val MOD_CAPE_POLL_MS = 1_000L

private const val LOBBY_CAPE_COLUMNS = 2

private val CAPE_CARD_MIN_WIDTH = 160.dp

private val CAPE_CARD_GAP = 12.dp

private val ORDER_LIST_MAX_HEIGHT = 320.dp

private const val POLYPLUS_CONSENT = "PolyPlus capes need online services."

const val MOJANG_REJOIN_NOTE = "Others see changes after you rejoin."

private const val WYNNTILS_NOTE = "Wynntils draws this on Wynncraft."

internal fun capeEntries(
    polyPlus: List<WardrobeEntry>,
    polyPlusEmpty: String,
    polyPlusCape: String?,
    mojangState: MojangCapeState,
    matches: (String) -> Boolean,
    online: Boolean,
    otherCape: Boolean,
): List<WardrobeEntry> = buildList {
    add(WardrobeEntry.CapeSummary(polyPlusCape))
    CapeOrder.available().forEach { provider ->
        val equipped =
            when (provider) {
                // PolyPlus counts as equipped whenever a cape id is passed in.
                CapeProvider.POLYPLUS -> polyPlusCape != null
                CapeProvider.MOJANG ->
                    (mojangState as? MojangCapeState.Loaded)?.capes?.any { it.active } == true
                // Cosmetica reads as equipped while signed out, so only a signed-in user with no
                // equipped Cosmetica cape sees the group as unequipped.
                CapeProvider.COSMETICA ->
                    !CosmeticaCapeSource.signedIn() || CosmeticaCapeSource.owned().any { it.equipped }
                CapeProvider.OTHER -> otherCape
                else -> true
            }
        add(WardrobeEntry.CapeGroup(provider, equipped, online))
        when (provider) {
            CapeProvider.POLYPLUS ->
                when {
                    // The offline check comes first, so the consent note replaces PolyPlus capes
                    // even when the polyPlus list is non-empty.
                    !online -> add(WardrobeEntry.Note("polyplus-consent", POLYPLUS_CONSENT))
                    polyPlus.isEmpty() -> add(WardrobeEntry.Note(
                        "polyplus",
                        polyPlusEmpty
                    ))
                    else -> addAll(polyPlus)
                }
            CapeProvider.MOJANG ->
                when (mojangState) {
                    MojangCapeState.Idle,
                    MojangCapeState.Loading ->
                        add(WardrobeEntry.Note("minecraft", "Loading your Minecraft capes..."))
                    is MojangCapeState.Unavailable ->
                        add(WardrobeEntry.Note("minecraft", mojangState.reason))
                    is MojangCapeState.Loaded ->
                        mojangState.capes.filter { matches(it.name) }.map(WardrobeEntry::Mojang).let {
                            // Filtering runs before these checks, but owning nothing is tested on
                            // the unfiltered list. For example, owning 3 capes with none matching
                            // gives the search note, while owning 0 gives the ownership note.
                            when {
                                mojangState.capes.isEmpty() ->
                                    add(WardrobeEntry.Note(
                                        "minecraft",
                                        "You don't own any Minecraft capes."
                                    ))
                                it.isEmpty() ->
                                    add(WardrobeEntry.Note(
                                        "minecraft",
                                        "No Minecraft capes match your search."
                                    ))
                                else -> addAll(it)
                            }
                        }
                }
            CapeProvider.COSMETICA ->
                if (!CosmeticaCapeSource.signedIn()) {
                    // A signed-out user gets one ModCape entry instead of a list of capes or a
                    // note.
                    add(WardrobeEntry.ModCape(provider))
                } else addCosmeticaCapes(this, matches)
            // otherCape decides both this group's equipped flag and whether its ModCape entry
            // appears.
            CapeProvider.OTHER ->
                if (otherCape) add(WardrobeEntry.ModCape(provider))
                else add(WardrobeEntry.Note("other", OTHER_EMPTY))
            else -> add(WardrobeEntry.ModCape(provider))
        }
    }
}

private const val OTHER_EMPTY = "No cape from your other cape mods."

/**
 * Adds the signed-in user's Cosmetica capes that match the search, or a note saying why none
 * are shown.
 */
private fun addCosmeticaCapes(
    entries: MutableList<WardrobeEntry>,
    matches: (String) -> Boolean,
) {
    CosmeticaCapeSource.refreshIfStale()
    val capes = CosmeticaCapeSource.owned()
    val shown = capes.filter { matches(it.name) }
    when {
        // Matching capes are checked before any status, so capes already held are still listed
        // while a reload is failing or in progress.
        shown.isNotEmpty() -> shown.mapTo(entries, WardrobeEntry::SourceCape)
        // A failed load must not read as a loaded empty one.
        CosmeticaCapeSource.failed ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "Couldn't load your Cosmetica capes. Try again later."
                )
            )
        // The loading state is checked before emptiness, so an empty list that is still loading
        // does not claim the user owns no capes.
        !CosmeticaCapeSource.loaded() || CosmeticaCapeSource.loading ->
            entries.add(WardrobeEntry.Note("cosmetica", "Loading your Cosmetica capes..."))
        // This branch separates owning no Cosmetica capes from having capes that the search hides;
        // the else branch covers the second case.
        capes.isEmpty() ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "None of your Cosmetica outfits has a cape yet."
                )
            )
        else ->
            entries.add(
                WardrobeEntry.Note(
                    "cosmetica",
                    "No Cosmetica capes match your search."
                )
            )
    }
}
