/*
 * Turns the wardrobe's current section, search text and loaded data into one flat list of
 * WardrobeEntry rows for the screen to draw. buildWardrobeEntries switches on the section and
 * appends dividers, group headers and item rows, then a fallback note when nothing matched.
 * WardrobeStoreData carries the store lists plus the loading and failure flags that choose that
 * note's text. The outfit and skin sections read the shared OutfitLibrary and SkinLibrary objects
 * directly instead of taking parameters. The private helpers at the end apply the trimmed,
 * case-insensitive name filter and, for shop items, drop owned ones and sort.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.Locale
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.outfits.LibraryState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Immutable snapshot of store data, and the defaults give an empty store that is not loading.
 * loading and failedTypes pick the notes for the emote and Gala cape sections, while
 * featuredLoading and featuredFailed are read only by the Featured section.
 */
internal class WardrobeStoreData(
    val cosmetics: List<CosmeticStoreInfo> = emptyList(),
    val bundles: List<BundleInfo> = emptyList(),
    val popular: List<CosmeticStoreInfo> = emptyList(),
    val newest: List<CosmeticStoreInfo> = emptyList(),
    val byType: Map<CosmeticType, List<CosmeticStoreInfo>> = emptyMap(),
    val loading: Boolean = false,
    val failedTypes: Set<CosmeticType> = emptySet(),
    val featuredLoading: Boolean = false,
    val featuredFailed: Boolean = false,
)

private const val FEATURED_ROW_SIZE: Int = 6

private const val MAX_STORE_PAGES: Int = 10

/**
 * Shared by the Featured section and the Gala cape note. STORE_FAILED is also used by the emote
 * section.
 */
private const val STORE_LOADING: String = "Loading the store..."
private const val STORE_FAILED: String = "Couldn't reach the PolyPlus store."

/**
 * Unlike the other note ids, this one is internal, so code elsewhere in the module can tell the
 * consent note apart from other notes.
 */
internal const val CONSENT_NOTE_ID: String = "polyplus-consent"

/**
 * Builds the rows for one section. items supplies owned cosmetics through their owned flag, and
 * ownedIds is used only to hide shop items already owned. sort applies only to shop lists in the
 * emote and cosmetic sections.
 */
internal fun buildWardrobeEntries(
    section: WardrobeSection,
    items: List<CosmeticUiItem>,
    ownedIds: Set<Int>,
    store: WardrobeStoreData,
    mojangState: MojangCapeState,
    query: String,
    sort: WardrobeSort,
    polyPlusAvailable: Boolean,
    emoteKeybindWarning: String? = null,
): List<WardrobeEntry> {
    // Trimming makes a blank query match everything, and " cape " matches "Red Cape".
    val needle = query.trim()
    val entries = ArrayList<WardrobeEntry>()

    when (section) {
        WardrobeSection.Featured -> {
            // Featured lists are only filtered by name. They are neither sorted nor checked
            // against ownership, so owned items can still show here.
            val popular = store.popular.filter { matchesQuery(needle, it.name) }
            val newest = store.newest.filter { matchesQuery(needle, it.name) }
            val bundles = store.bundles.filter { matchesQuery(needle, it.name) }
            if (popular.isNotEmpty()) {
                entries += WardrobeEntry.Divider("Popular", topSpace = true)
                popular.forEach { entries += WardrobeEntry.Shop(it, "popular") }
            }
            if (newest.isNotEmpty()) {
                entries += WardrobeEntry.Divider("New", topSpace = true)
                newest.forEach { entries += WardrobeEntry.Shop(it, "new") }
            }
            if (bundles.isNotEmpty()) {
                entries += WardrobeEntry.Divider("Bundles", topSpace = true)
                bundles.forEach { entries += WardrobeEntry.Bundle(it) }
            }
            // entries is empty only when all three filtered lists are empty. Loading is tested
            // before failure, so it wins if both flags are set.
            if (entries.isEmpty()) {
                entries += WardrobeEntry.Note(
                    "featured",
                    when {
                        store.featuredLoading -> STORE_LOADING
                        store.featuredFailed -> STORE_FAILED
                        else -> "Nothing featured right now."
                    },
                )
            }
        }

        WardrobeSection.Outfits -> {
            val all = OutfitLibrary.outfits
            // The header is added in every library state, so the count shows whatever the list
            // holds, e.g. "3 of 10 saved", even while loading.
            entries += WardrobeEntry.LibraryHeader(
                WardrobeSection.Outfits,
                "${all.size} of ${OutfitLibrary.limit} saved. Save your look and switch between outfits.",
            )
            when (val state = OutfitLibrary.state) {
                // Idle is shown the same as Loading.
                LibraryState.Idle, LibraryState.Loading ->
                    entries += WardrobeEntry.Note("outfits", "Loading your outfits...")

                is LibraryState.Unavailable ->
                    entries += WardrobeEntry.Note("outfits", state.reason)

                LibraryState.Loaded -> {
                    val activeId = OutfitLibrary.activeOutfitId
                    // Favorites pin to the top within whatever the search leaves.
                    val matching = favoritesFirst(all.filter { matchesQuery(needle, it.name) })
                    // The empty library is checked first, so a user with no outfits sees the save
                    // hint even while a search is typed.
                    when {
                        all.isEmpty() -> entries += WardrobeEntry.Note(
                            "outfits",
                            "You have no saved outfits yet. Use + above the preview to save your current look.",
                        )
                        matching.isEmpty() -> entries += WardrobeEntry.Note("outfits", "No outfits match your search.")
                        else -> matching.forEach { outfit ->
                            entries += WardrobeEntry.Outfit(outfit, activeId != null && outfit.id == activeId)
                        }
                    }
                }
            }
        }

        WardrobeSection.Skins -> {
            val all = SkinLibrary.skins
            entries += WardrobeEntry.LibraryHeader(
                WardrobeSection.Skins,
                "${all.size} of ${SkinLibrary.limit} saved. Every skin you wear is saved here automatically.",
                action = "Add skin",
            )
            when (val state = SkinLibrary.state) {
                LibraryState.Idle, LibraryState.Loading ->
                    entries += WardrobeEntry.Note("skins", "Loading your skins...")

                is LibraryState.Unavailable ->
                    entries += WardrobeEntry.Note("skins", state.reason)

                LibraryState.Loaded -> {
                    // When this is null, no skin row is marked as worn.
                    val wornId = SkinLibrary.wornSkinId()
                    val matching = favoriteSkinsFirst(all.filter { matchesQuery(needle, it.name) })
                    when {
                        all.isEmpty() -> entries += WardrobeEntry.Note("skins", "You have no saved skins yet. Use Add skin to save one.")
                        matching.isEmpty() -> entries += WardrobeEntry.Note("skins", "No skins match your search.")
                        else -> matching.forEach { skin ->
                            entries += WardrobeEntry.Skin(skin, wornId != null && skin.id == wornId)
                        }
                    }
                }
            }
        }

        WardrobeSection.Emotes -> {
            // The banner goes first, above every emote row.
            if (emoteKeybindWarning != null) {
                entries += WardrobeEntry.Banner("emote-keybind", emoteKeybindWarning, action = "View keybinds")
            }

            // Owned emotes are listed before any shop rows.
            val owned = ownedMatching(items, needle, CosmeticType.Emote)
            if (owned.isNotEmpty()) {
                entries += WardrobeEntry.Divider("Your emotes", topSpace = true)
                owned.forEach { entries += WardrobeEntry.Owned(it) }
            }

            // One row a category.
            val byCategory = shopMatching(store, sort, ownedIds, needle, CosmeticType.Emote)
                .groupBy { it.tags.category.firstOrNull()?.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } ?: "More emotes" }
            // groupBy keeps categories in order of first appearance, so rows follow the sorted
            // shop list. The first category tag is capitalised, e.g. "dance" becomes "Dance", and
            // emotes with no tag share "More emotes".
            byCategory.forEach { (category, emotes) ->
                entries += WardrobeEntry.Divider(category, topSpace = true)
                emotes.forEach { entries += WardrobeEntry.Shop(it, "emote") }
            }

            // all() is also true for an empty list, so the note appears exactly when no owned or
            // shop emote was added. A failed emote fetch is reported before loading.
            if (entries.all { it is WardrobeEntry.Banner }) {
                entries += WardrobeEntry.Note(
                    "emotes",
                    when {
                        CosmeticType.Emote in store.failedTypes -> STORE_FAILED
                        store.loading -> "Loading emotes..."
                        else -> "No emotes found."
                    },
                )
            }
        }

        // Types are visited in WARDROBE_COSMETIC_TYPES order. Capes always render their block, and
        // other types are skipped when they have nothing to show.
        WardrobeSection.Cosmetics -> {
            // One block a type.
            WARDROBE_COSMETIC_TYPES.forEach { type ->
                val owned = ownedMatching(items, needle, type)
                // Shop items for which fullyOwned(ownedIds) is true are dropped here.
                val shop = shopMatching(store, sort, ownedIds, needle, type)

                // Capes get two groups: Minecraft capes from mojangState, then the Gala group that
                // the owned and shop rows below fall under.
                if (type == CosmeticType.Cape) {
                    entries += WardrobeEntry.Divider(type.displayName, topSpace = true)

                    entries += WardrobeEntry.Group(
                        "minecraft",
                        "Minecraft capes",
                        "Everyone sees this cape, including players without PolyPlus.",
                    )
                    when (val state = mojangState) {
                        MojangCapeState.Idle, MojangCapeState.Loading ->
                            entries += WardrobeEntry.Note("minecraft", "Loading your Minecraft capes...")

                        is MojangCapeState.Unavailable ->
                            entries += WardrobeEntry.Note("minecraft", state.reason)

                        is MojangCapeState.Loaded -> {
                            val matching = state.capes.filter { matchesQuery(needle, it.name) }
                            // The same text appears whether the account has no capes or the search
                            // filtered them all out.
                            if (matching.isEmpty()) {
                                entries += WardrobeEntry.Note("minecraft", "You don't own any Minecraft capes.")
                            } else {
                                matching.forEach { entries += WardrobeEntry.Mojang(it) }
                            }
                        }
                    }

                    entries += WardrobeEntry.Group(
                        "polyplus",
                        "Gala capes",
                        "Players with Gala Client see this cape instead of your Minecraft cape.",
                        available = polyPlusAvailable,
                    )
                    if (!polyPlusAvailable) {
                        // This note uses CONSENT_NOTE_ID rather than "polyplus".
                        entries += WardrobeEntry.Note(CONSENT_NOTE_ID, "Gala capes need online services.")
                    } else if (owned.isEmpty() && shop.isEmpty()) {
                        entries += WardrobeEntry.Note(
                            "polyplus",
                            when {
                                // As with emotes, a failed cape fetch takes priority over the
                                // loading message.
                                CosmeticType.Cape in store.failedTypes -> STORE_FAILED
                                store.loading -> STORE_LOADING
                                else -> "No Gala capes found."
                            },
                        )
                    }
                } else {
                    // Empty sections just do not render.
                    if (owned.isEmpty() && shop.isEmpty()) return@forEach
                    // return@forEach above only skips to the next type.
                    entries += WardrobeEntry.Divider(type.displayName, topSpace = true)
                }

                owned.forEach { entries += WardrobeEntry.Owned(it) }
                // The second argument carries the type's serialized name, as Featured passes
                // "popular" or "new".
                shop.forEach { entries += WardrobeEntry.Shop(it, type.serializedName) }
            }
        }
    }

    return entries
}

/**
 * An empty needle matches every name. Otherwise the match is a case-insensitive substring test.
 */
private fun matchesQuery(needle: String, name: String): Boolean =
    needle.isEmpty() || name.contains(needle, ignoreCase = true)

/**
 * An item must be owned, of the given type, and match the query.
 */
private fun ownedMatching(
    items: List<CosmeticUiItem>,
    needle: String,
    type: CosmeticType,
): List<CosmeticUiItem> =
    items.filter { it.owned && it.type == type && matchesQuery(needle, it.name) }

/**
 * A type missing from byType yields no rows. Owned items are removed and the query applied before
 * sortedFor, so the sort only sees what will be shown.
 */
private fun shopMatching(
    store: WardrobeStoreData,
    sort: WardrobeSort,
    ownedIds: Set<Int>,
    needle: String,
    type: CosmeticType,
): List<CosmeticStoreInfo> =
    (store.byType[type] ?: emptyList())
        .filterNot { it.fullyOwned(ownedIds) }
        .filter { matchesQuery(needle, it.name) }
        .sortedFor(sort)
