/*
 * Builds the ordered list of wardrobe entries (dividers, notes, banners, library rows, owned items
 * and shop listings) that the wardrobe shows for one section. Each branch appends to a single
 * list, so the order of appends is the order on screen. Featured, Emotes and Cosmetics read
 * listings from the store data. Outfits and Skins read the OutfitLibrary and SkinLibrary
 * singletons and their load state. A trimmed, case-insensitive search needle filters every branch,
 * and the bonus helpers at the end turn the cosmetic ids of a discovered bonus into one readable
 * sentence through CosmeticCatalog lookups.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.outfits.LibraryState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.DiscoveredBonus

private const val FEATURED_ROW_SIZE = 6

private const val MAX_STORE_PAGES = 10

/**
 * Shared by the Featured note, the Emotes note and the cape empty note, so all three sections word
 * loading and failure the same way.
 */
private const val STORE_LOADING = "Loading the store..."
private const val STORE_FAILED = "Couldn't reach the PolyPlus store."

const val CONSENT_NOTE_ID = "polyplus-consent"

/**
 * Returns a fresh list on every call. Sections with nothing to show get a Note entry rather than
 * an empty list, except Cosmetics, where types with nothing owned or sold are simply left out.
 */
fun buildWardrobeEntries(
    section: WardrobeSection,
    items: List<CosmeticUiItem>,
    ownedIds: Set<Int>,
    store: WardrobeStoreData,
    mojangState: MojangCapeState,
    query: String,
    sort: WardrobeSort,
    polyPlusAvailable: Boolean,
    emoteKeybindWarning: String? = null,
    discovered: List<DiscoveredBonus> = emptyList(),
    otherCape: Boolean = false,
): List<WardrobeEntry> {
    // Trimming means a query of only spaces becomes empty, and an empty needle matches every name
    // in matchesNeedle.
    val needle = query.trim()
    val entries = mutableListOf<WardrobeEntry>()

    when (section) {
        WardrobeSection.Featured -> {
            val popular = store.popular.filter { needle.matchesNeedle(it.name) }
            val newest = store.newest.filter { needle.matchesNeedle(it.name) }
            val bundles = store.bundles.filter { needle.matchesNeedle(it.name) }
            if (popular.isNotEmpty()) {
                entries.add(WardrobeEntry.Divider("Popular", anchor = true))
                popular.forEach { entries.add(WardrobeEntry.Shop(it, "popular")) }
            }
            if (newest.isNotEmpty()) {
                entries.add(WardrobeEntry.Divider("New", anchor = true))
                newest.forEach { entries.add(WardrobeEntry.Shop(it, "new")) }
            }
            if (bundles.isNotEmpty()) {
                entries.add(WardrobeEntry.Divider("Bundles", anchor = true))
                bundles.forEach { entries.add(WardrobeEntry.Bundle(it)) }
            }
            // Added only when all three filtered lists are empty. Loading is checked before
            // failure, so while featuredLoading is true the loading text wins even if
            // featuredFailed is also set.
            if (entries.isEmpty()) entries.add(
                WardrobeEntry.Note(
                    "featured", when {
                        store.featuredLoading -> STORE_LOADING
                        store.featuredFailed -> STORE_FAILED
                        else -> "Nothing featured right now."
                    }
                )
            )
        }

        WardrobeSection.Outfits -> {
            val outfits = OutfitLibrary.outfits
            // The header counts every saved outfit against the limit, not just those that match
            // the search.
            entries.add(
                WardrobeEntry.LibraryHeader(
                    WardrobeSection.Outfits,
                    "${outfits.size} of ${OutfitLibrary.limit} saved. Save your look and switch between outfits.",
                )
            )
            // Idle and Loading give the same note, so a library that has not started loading still
            // reads as loading.
            when (val state = OutfitLibrary.state) {
                LibraryState.Idle, LibraryState.Loading -> entries.add(
                    WardrobeEntry.Note(
                        "outfits", "Loading your outfits..."
                    )
                )

                is LibraryState.Unavailable -> entries.add(WardrobeEntry.Note("outfits", state.reason))
                LibraryState.Loaded -> {
                    val activeId = OutfitLibrary.activeOutfitId
                    val matching = outfits.filter { needle.matchesNeedle(it.name) }.favoritesFirst()
                    // An empty library is checked before an empty match, so with no outfits saved
                    // the "no saved outfits" text shows even when a query is typed.
                    when {
                        outfits.isEmpty() -> entries.add(
                            WardrobeEntry.Note(
                                "outfits",
                                "You have no saved outfits yet. Use + above the preview to save your current look."
                            )
                        )

                        matching.isEmpty() -> entries.add(WardrobeEntry.Note("outfits", "No outfits match your search."))
                        else -> matching.forEach {
                            entries.add(
                                WardrobeEntry.Outfit(
                                    it,
                                    active = activeId != null && it.id == activeId
                                )
                            )
                        }
                    }
                }
            }

            // Bonuses are listed whatever the outfit library state is, after the library entries.
            val matchingBonuses = discovered.filter { needle.matchesNeedle(it.name) }
            if (matchingBonuses.isNotEmpty()) {
                entries.add(WardrobeEntry.Divider("Discovered bonuses", anchor = false))
                for (bonus in matchingBonuses) {
                    // The Group and the Note that follows both use the key "bonus-<id>", so the
                    // two rows of one bonus share an id.
                    entries.add(
                        WardrobeEntry.Group(
                            "bonus-${bonus.bonusId}",
                            bonus.name,
                            "Wear these together to turn it on."
                        )
                    )
                    entries.add(
                        WardrobeEntry.Note(
                            "bonus-${bonus.bonusId}", bonusItems(bonus)
                        )
                    )
                }
            }
        }

        WardrobeSection.Skins -> {
            val skins = SkinLibrary.skins
            entries.add(
                WardrobeEntry.LibraryHeader(
                    WardrobeSection.Skins,
                    "${skins.size} of ${SkinLibrary.limit} saved. Every skin you wear is saved here automatically.",
                    action = "Add skin",
                )
            )
            when (val state = SkinLibrary.state) {
                LibraryState.Idle, LibraryState.Loading -> entries.add(
                    WardrobeEntry.Note(
                        "skins", "Loading your skins..."
                    )
                )

                is LibraryState.Unavailable -> entries.add(WardrobeEntry.Note("skins", state.reason))
                LibraryState.Loaded -> {
                    val wornId = SkinLibrary.wornSkinId()
                    // Filtered by search first, then reordered by favoriteSkinsFirst.
                    val matching = skins.filter { needle.matchesNeedle(it.name) }.favoriteSkinsFirst()
                    when {
                        skins.isEmpty() -> entries.add(
                            WardrobeEntry.Note(
                                "skins", "You have no saved skins yet. Use Add skin to save one."
                            )
                        )

                        matching.isEmpty() -> entries.add(WardrobeEntry.Note("skins", "No skins match your search."))
                        else -> matching.forEach {
                            entries.add(WardrobeEntry.Skin(it, worn = wornId != null && it.id == wornId))
                        }
                    }
                }
            }
        }

        WardrobeSection.Emotes -> {
            // The banner goes first when there is a warning, which is why the empty check below
            // ignores Banner entries.
            if (emoteKeybindWarning != null) {
                entries.add(
                    WardrobeEntry.Banner(
                        "emote-keybind",
                        emoteKeybindWarning,
                        "View keybinds"
                    )
                )
            }
            val owned = ownedMatching(items, needle, CosmeticType.Emote)
            if (owned.isNotEmpty()) {
                entries.add(WardrobeEntry.Divider("Your emotes", anchor = true))
                owned.forEach { entries.add(WardrobeEntry.Owned(it)) }
            }
            // Emotes without a category are listed under "More emotes".
            val shop = shopMatching(store, sort, ownedIds, needle, CosmeticType.Emote)
            // groupBy keeps keys in the order they first appear, so category dividers follow the
            // sorted shop order. Only the first category is used, with its first letter
            // uppercased, so "dance" becomes "Dance".
            shop.groupBy { cosmetic ->
                cosmetic.tags.category.firstOrNull()?.replaceFirstChar { it.uppercase() } ?: "More emotes"
            }.forEach { (label, group) ->
                entries.add(WardrobeEntry.Divider(label, anchor = true))
                group.forEach { entries.add(WardrobeEntry.Shop(it, "emote")) }
            }
            // Also true when the list is empty. Here failure is checked before loading, the
            // opposite of Featured, so a failed emote fetch reports failure while other types
            // still load.
            if (entries.all { it is WardrobeEntry.Banner }) {
                entries.add(
                    WardrobeEntry.Note(
                        "emotes", when {
                            CosmeticType.Emote in store.failedTypes -> STORE_FAILED
                            store.loading -> "Loading emotes..."
                            else -> "No emotes found."
                        }
                    )
                )
            }
        }

        WardrobeSection.Cosmetics -> {
            // Types are shown in WARDROBE_COSMETIC_TYPES order, each with owned items before shop
            // listings.
            for (type in WARDROBE_COSMETIC_TYPES) {
                val owned = ownedMatching(items, needle, type)
                val shop = shopMatching(store, sort, ownedIds, needle, type)
                // Capes always get a divider and go through capeEntries, even when nothing
                // matches. The continue skips the generic path below.
                if (type == CosmeticType.Cape) {
                    entries.add(WardrobeEntry.Divider(type.displayName, anchor = true))
                    val shopCapes = shop.map { WardrobeEntry.Shop(it, type.serializedName) }
                    val shopEmptyNote: String = when {
                        CosmeticType.Cape in store.failedTypes -> STORE_FAILED
                        store.loading -> STORE_LOADING
                        else -> "No PolyPlus capes found."
                    }
                    // Takes the first equipped cape among all items, ignoring the search, so the
                    // equipped name is known even when it is filtered out of view.
                    val equipped = items.firstOrNull {
                        it.type == CosmeticType.Cape && it.equipped
                    }?.let { capeName(it) }
                    entries.addAll(
                        capeEntries(
                            polyPlus = owned.map { WardrobeEntry.Owned(it) } + shopCapes,
                            polyPlusEmpty = shopEmptyNote,
                            polyPlusCape = equipped,
                            mojangState = mojangState,
                            matches = { needle.matchesNeedle(it) },
                            online = polyPlusAvailable,
                            otherCape = otherCape,
                        )
                    )
                    continue
                }
                // Every type except capes is dropped whole, with no divider, when nothing owned or
                // sold matches.
                if (owned.isEmpty() && shop.isEmpty()) continue
                entries.add(WardrobeEntry.Divider(type.displayName, anchor = true))
                owned.forEach { entries.add(WardrobeEntry.Owned(it)) }
                shop.forEach { entries.add(WardrobeEntry.Shop(it, type.serializedName)) }
            }
        }
    }

    return entries
}

/** Readable list of the items that make up a bonus. */
private fun bonusItems(bonus: DiscoveredBonus): String {
    // Duplicate ids are dropped first. Ids the catalog doesn't know are skipped, and when every id
    // is skipped the text becomes the zero-name message from joinBonusNames.
    val pieces = bonus.cosmeticIds.distinct().mapNotNull { id ->
        val def = CosmeticCatalog.getCosmeticDefinition(id) ?: return@mapNotNull null
        val siblings = CosmeticCatalog.groupContaining(id)?.variants.orEmpty()
        // Without a group, or with a group that has no variants, the piece's own definition stands
        // in as the only variant, so groupVariants and groupSides each hold one value.
        val variantDefs = siblings.ifEmpty { listOf(def) }
        BonusPiece(
            group = def.groupName,
            variant = def.variantName,
            side = pieceSide(def),
            groupVariants = variantDefs.mapTo(HashSet()) { it.variantName },
            groupSides = variantDefs.mapTo(HashSet()) { pieceSide(it) },
        )
    }
    return joinBonusNames(bonusPieceLabels(pieces))
}

/** The hand a piece is worn on, or null when it isn't tied to one hand. */
private fun pieceSide(def: CosmeticDefinition): BodySlot? {
    val left = def.allowsSlot(BodySlot.LeftHand)
    val right = def.allowsSlot(BodySlot.RightHand)
    // Allowing both hands or neither gives null. Allowing only LeftHand gives LeftHand, and
    // allowing only RightHand gives RightHand.
    return if (left == right) null else if (left) BodySlot.LeftHand else BodySlot.RightHand
}

/**
 * The name to show for each piece of one bonus. Pieces of the same group get the
 * hand and the variant added to their name when those differ.
 */
fun bonusPieceLabels(pieces: List<BonusPiece>): List<String> {
    // Pieces are grouped by group name so that each piece can be compared with the other pieces of
    // the same bonus.
    val byGroup = pieces.groupBy { it.group }
    return pieces.map { piece ->
        val siblings = byGroup.getValue(piece.group)
        // A hand is named when the piece has one and either its catalog group spans more than one
        // side or the bonus pieces of that group differ in side. Example: two "Ring" pieces, one
        // LeftHand and one RightHand, give "Left Ring" and "Right Ring".
        val variesBySide = piece.side != null &&
            (piece.groupSides.size > 1 || siblings.mapTo(HashSet()) { it.side }.size > 1)
        // A variant equal to the group name is never appended. Otherwise it is added when the
        // catalog group or this bonus holds more than one variant: a "Ring" group with "Gold" and
        // "Silver" gives "Ring (Gold)".
        val variesByVariant = piece.variant != piece.group &&
            (piece.groupVariants.size > 1 || siblings.mapTo(HashSet()) { it.variant }.size > 1)
        val base = when {
            variesBySide && piece.side == BodySlot.LeftHand -> "Left ${piece.group}"
            variesBySide -> "Right ${piece.group}"
            else -> piece.group
        }
        // The distinct call after this collapses pieces that end up with the same label, such as
        // two sideless pieces of one single-variant group.
        if (variesByVariant) "$base (${piece.variant})" else base
    }.distinct()
}

/** Joins names as "a, b and c". */
fun joinBonusNames(names: List<String>): String = when (names.size) {
    // Zero names comes from bonusItems when none of the bonus ids resolved in the catalog.
    0 -> "Its items aren't in the shop right now."
    // A list such as "Hat", "Cape", "Wings" has two or more names and falls to the else branch,
    // giving "Hat, Cape and Wings". Two names give "Hat and Cape".
    1 -> names[0]
    else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
}

/**
 * The receiver is the needle and the argument is the candidate name, so an empty needle always
 * matches.
 */
private fun String.matchesNeedle(name: String) = isEmpty() || name.contains(this, ignoreCase = true)

/**
 * Keeps only items that are owned, of the given type, and match the search.
 */
private fun ownedMatching(items: List<CosmeticUiItem>, needle: String, type: CosmeticType) =
    items.filter {
        it.owned && it.type == type && needle.matchesNeedle(it.name)
    }

/**
 * A type missing from byType yields an empty list. Listings whose items are all in ownedIds are
 * left out, since ownedMatching already shows those, and the rest are filtered by the needle and
 * then sorted with sortedFor.
 */
private fun shopMatching(
    store: WardrobeStoreData,
    sort: WardrobeSort,
    ownedIds: Set<Int>,
    needle: String,
    type: CosmeticType
) = (store.byType[type] ?: emptyList())
    .filter { !it.fullyOwned(ownedIds) && needle.matchesNeedle(it.name) }
    .sortedFor(sort)
