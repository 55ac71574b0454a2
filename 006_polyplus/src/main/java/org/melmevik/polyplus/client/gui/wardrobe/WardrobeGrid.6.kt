/*
 * Lays out wardrobe entries in a fixed-column lazy grid and, for each entry, derives ownership,
 * in-use, busy and palette flags before rendering a WardrobeItemCard. The tile click, the
 * category-specific action area, an optional Equip button and an optional dual price row all route
 * to the caller's callbacks. The grid holds no state of its own: ownership, cart keys, the current
 * selection and variant picks are all passed in, so every flag is recomputed from them on
 * recomposition. Equipping may first open a confirmation dialog and runs the matching callback
 * only once it is confirmed.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

// Fixed-column lazy grid of wardrobe entries inside a scroll container; the browse-all slot spans a whole row.
@Composable
private fun WardrobeGrid(
    entries: List<WardrobeEntry>,
    state: LazyGridState,
    ownedIds: Set<String>,
    cartKeys: Set<String>,
    selection: WardrobeSelection?,
    variantPicks: MutableMap<String, String>,
    storeVariantPicks: MutableMap<String, String>,
    mojangBusy: Boolean,
    modifier: Modifier = Modifier,
    coverFor: (WardrobeEntry) -> ImageBitmap?,
    onOwned: (WardrobeEntry) -> Unit,
    onClickOwned: (WardrobeEntry) -> Unit,
    onPreviewOwned: (WardrobeEntry) -> Unit,
    onSelectVariant: (WardrobeEntry, String?) -> Unit,
    onShop: (WardrobeEntry) -> Unit,
    onPickStoreVariant: (WardrobeEntry, String?) -> Unit,
    onAddToCart: (WardrobeEntry, String) -> Unit,
    onBuyNow: (WardrobeEntry, String) -> Unit,
    onMojang: (WardrobeEntry) -> Unit,
    onPreviewMojang: (WardrobeEntry) -> Unit,
    onBundle: (WardrobeEntry) -> Unit,
    onBuyBundle: (WardrobeEntry) -> Unit,
    onLibraryAction: (WardrobeEntry) -> Unit,
    onSelectOutfit: (WardrobeEntry) -> Unit,
    onSelectSkin: (WardrobeEntry) -> Unit,
    onStatus: (String) -> Unit,
    columns: Int,
    onConsent: (() -> Unit)?,
) {
    // The caller's modifier sizes the scroll container, and the grid inside fills all of it.
    ScrollContainer(modifier = modifier) {
        // GridCells.Fixed makes every row exactly columns cells wide, and Compose rejects a count
        // below one.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys pair the category ordinal with the id, so one id listed under two categories
            // stays distinct. Two entries sharing both values would collide, and lazy grids throw
            // on duplicate keys.
            items(
                entries,
                key = { entry -> entry.category.ordinal to entry.id },
                // the browse-all slot takes the full row, every other tile one cell
                span = { entry ->
                    androidx.compose.foundation.lazy.grid.GridItemSpan(
                        if (entry.browseAllSlot) maxLineSpan else 1,
                    )
                },
            ) { entry ->
                val category = entry.category
                // Ownership depends only on entry.id being in ownedIds, whatever the category.
                val owned = ownedIds.contains(entry.id)
                val ref = entry.ref
                val historicalPro = category == WardrobeCategory.HISTORICAL
                val proMember = ref is CatalogRef.Store && (ref.item.requiresSub || historicalPro)
                // Only Store bundles whose item requires a subscription qualify; a null bundle
                // flag counts as false.
                val bundleSubIncluded = ref is CatalogRef.Store && entry.bundle == true && ref.item.requiresSub
                // canWear gates the Equip button and whether the dual price row gets a spacer
                // above it.
                val canWear = loadoutCanEverEquipSlot(category) || category == WardrobeCategory.OUTFITS
                // With a selection, a non-outfit tile is in use when its Licensed item id equals
                // the backend id of the active entry in its category.
                val inUse = if (selection != null && category != WardrobeCategory.OUTFITS) {
                    !entry.browseAllSlot && ref is CatalogRef.Licensed &&
                        selection.active[category]?.let { getBackendId(it) } == ref.item.id
                } else {
                    // Outfits, or any tile when there is no selection, count as in use only for
                    // the default outfit with no game entry and no active outfit. A null selection
                    // also satisfies the last check, so the default outfit reads as in use then.
                    !entry.browseAllSlot && category == WardrobeCategory.OUTFITS &&
                        entry.id == "default" && entry.gameEntryId == null &&
                        selection?.activeOutfit == null
                }
                // The pending placeholder is never marked as selecting. Other entries are busy
                // while their loadout key sits in selection.selecting.
                val entrySelectionBusy = selection != null && entry.id != PENDING_CATALOG_ID &&
                    selection.selecting.contains(loadoutKey(entry.id, entry.category, entry.gameEntryId))
                // entryBusy also covers the pending placeholder and Mojang outfits while
                // mojangBusy is set; it disables Equip and marks the cash button busy.
                val entryBusy = entry.id == PENDING_CATALOG_ID || entrySelectionBusy ||
                    (ref is CatalogRef.MojangOutfit && mojangBusy)
                // colour palette for the tile frame, taken from the entry's slots or skin id
                val framePalette = when (ref) {
                    is CatalogRef.LibraryGameOutfit -> ref.preset?.let { cosmeticPaletteOf(it.slots) }
                    is CatalogRef.MojangOutfit -> cosmeticPaletteOf(ref.slots)
                    is CatalogRef.Licensed -> cosmeticPaletteOf(ref.item.slots)
                    // With no ref at all, the palette is derived from the entry id alone.
                    null -> paletteForSkinId(entry.id)
                    else -> null
                }
                // The card receives the derived flags, and its trailing lambda builds the action
                // area beneath the tile.
                WardrobeItemCard(
                    name = entry.name,
                    blurb = when (ref) {
                        is CatalogRef.LibraryModel -> resolveLibraryModel(ref.entry).category?.subtitle
                        is CatalogRef.LibraryGameOutfit -> "Play Together outfit"
                        is CatalogRef.MojangOutfit -> "Mojang outfit"
                        is CatalogRef.Store ->
                            if (entry.category == WardrobeCategory.ENCHANTS) enchantVisualOf(ref.item.id)?.blurb else null
                        else -> null
                    },
                    detail = entry.detail,
                    owned = owned,
                    ownedLabel = ref.categoryOwnedHeadline(),
                    rarityAccent = ref.categoryRarityAccent(),
                    soldOut = entry.stockAvailable == false,
                    fullBleed = entry.browseAllSlot,
                    defaultSkin = entry.category == WardrobeCategory.SKINS && entry.id == SkinIds.DEFAULT,
                    inUse = inUse,
                    category = category,
                    gameEntryId = entry.gameEntryId,
                    hasSkinTexture = entry.hasSkinTexture,
                    skinExplicit = ref is CatalogRef.Licensed && ref.item.hasSkinTexture && entry.texture != null,
                    framePalette = framePalette,
                    cover = coverFor(entry),
                    onConsent = onConsent.takeIf { ref is CatalogRef.Licensed && ref.item.requiresSub },
                    click = when {
                        // The first matching branch wins, so ref kind is tested before category: a
                        // Mojang outfit listed under SKINS previews rather than selecting a skin.
                        ref is CatalogRef.MojangOutfit -> ({ onPreviewMojang(entry) })
                        ref is CatalogRef.LibraryModel -> ({ onLibraryAction(entry) })
                        ref is CatalogRef.LibraryGameOutfit -> ({ onSelectOutfit(entry) })
                        entry.category == WardrobeCategory.SKINS -> ({ onSelectSkin(entry) })
                        owned && ref is CatalogRef.Licensed -> ({ onOwned(entry) })
                        // Owned historical tiles that are not Licensed only show a subscription
                        // message.
                        owned && historicalPro -> ({ onStatus("Historical requires a Premium subscription.") })
                        bundleSubIncluded -> ({ onStatus("Bundle includes a Premium subscription — buy to claim it.") })
                        ref is CatalogRef.Store && ref.item.requiresSub -> ({ onStatus("Subscription membership available in the store.") })
                        // Owned entries reaching this point get a null click, so the later
                        // branches see only unowned entries.
                        owned -> null
                        // Unowned Store models and Licensed items with a skin texture both go to
                        // onMojang.
                        ref is CatalogRef.Store && ref.item.type == "model" -> ({ onMojang(entry) })
                        ref is CatalogRef.Licensed && ref.item.hasSkinTexture -> ({ onMojang(entry) })
                        category == WardrobeCategory.OUTFITS && owned -> ({ onOwned(entry) })
                        category == WardrobeCategory.OUTFITS -> null
                        else -> ({ })
                    },
                ) {
                    // Outfits dispatch on ref kind, skins choose between bundle sections, and
                    // other categories get no section here.
                    if (category == WardrobeCategory.OUTFITS) {
                        when {
                            ref is CatalogRef.LibraryModel -> LibraryModelButton(entry.entry, cartKeys, onLibraryAction)
                            ref is CatalogRef.LibraryGameOutfit -> LibraryGameOutfitEquipButton(entry, inUse, onSelectOutfit)
                            // clickBusy is a lambda, so mojangBusy is read each time it is called
                            // rather than fixed at composition.
                            ref is CatalogRef.MojangOutfit -> OutfitTileBuyButton(entry, Tokens.Shapes.SM, onClick = { onMojang(entry) }, clickBusy = { mojangBusy })
                            ref is CatalogRef.Store -> StoreEntryButton(
                                entry, ownedIds, cartKeys, storeVariantPicks, onPickStoreVariant,
                                { onAddToCart(entry, it) }, { onBuyNow(entry, it) }, onSelectVariant, onPreviewOwned,
                                // entries with more than one cost go through the consent callback
                                onBuy = onConsent?.takeIf { entry.costs.size > 1 },
                                equip = { onOwned(entry) },
                            )
                            // Without a selection, both the click and unequip callbacks are null.
                            ref is CatalogRef.Licensed -> OwnedOutfitButton(entry, inUse, Tokens.Shapes.SM, onClick = selection?.let { { onSelectVariant(entry, null) } }, onUnequip = selection?.let { { onLibraryAction(entry) } })
                            else -> DefaultOutfitButton(entry, inUse, onSelectOutfit)
                        }
                    } else if (category == WardrobeCategory.SKINS) when {
                        // Checked before ownership, so such bundles keep the buy-bundle path even
                        // when owned.
                        bundleSubIncluded -> OwnedBundleSection(entry, Tokens.Shapes.SM, { onBuyBundle(entry) })
                        // Owned Licensed skins send both sell and refund through onLibraryAction.
                        owned && ref is CatalogRef.Licensed -> OwnedBundleSection(
                            entry = entry,
                            shape = Tokens.Shapes.SM,
                            onSell = { onLibraryAction(entry) },
                            onRefund = { onLibraryAction(entry) },
                            selected = inUse,
                            // dual-cost owned store tiles can be re-bought
                            onRebuy = (ref as? CatalogRef.Store)?.let { s ->
                                { if (s.item.requiresSub) onStatus("Subscription membership available in the store.") else onBundle(entry) }.takeIf { s.item.costs.size > 1 }
                            },
                            consumable = ref is CatalogRef.Store && ref.consumable != null,
                        )
                        else -> BundleSection(entry, owned, onBundle, Tokens.Shapes.SM)
                    }
                    // Equip needs a selection and a wearable category; inside onClick, selection
                    // is smart-cast to non-null.
                    if (selection != null && canWear) {
                        // The flag is read during composition, so a click uses the value captured
                        // when the tile last composed.
                        val skipConfirm = LocalSkipSwapConfirm.current
                        Spacer(Modifier.height(Tokens.Spacing.SM))
                        // A dialog appears only for historical non-skin tiles when skipping is off
                        // and the entry differs from the active one. With active backend id a,
                        // entry b opens the dialog, while entry a runs at once.
                        PrimaryButton(
                            if (entry.gameEntryId == null) "Equip" else "Equip",
                            modifier = Modifier.fillMaxWidth(),
                            busy = entrySelectionBusy,
                            enabled = !entryBusy,
                            onClick = {
                                // historical non-skin tiles ask before replacing a different equipped entry
                                val confirm = historicalPro && category != WardrobeCategory.SKINS &&
                                    !skipConfirm && selection.active[category]?.let { getBackendId(it) } != entry.id
                                // resolve the entry to its ref and run the matching call
                                val run: () -> Unit = {
                                    when {
                                        // A game entry id takes priority: only a LibraryGameOutfit
                                        // ref then acts, and any other ref does nothing.
                                        entry.gameEntryId != null ->
                                            ref.let { if (it is CatalogRef.LibraryGameOutfit) onSelectOutfit(entry) }
                                        // The entry carries its current variant pick. The second
                                        // argument is entry.id only when the entry has colors,
                                        // otherwise null.
                                        ref is CatalogRef.Licensed -> onSelectVariant(
                                            entry.withVariant(variantPicks[entry.id]),
                                            entry.colors?.let { entry.id },
                                        )
                                        // Store refs equip by adding the entry to the cart under
                                        // the fixed string series.
                                        ref is CatalogRef.Store -> onAddToCart(entry, "series")
                                    }
                                    Unit
                                }
                                if (confirm) WardrobeDialogs.open(
                                    title = "Swap equipped $category?",
                                    message = "This snapshots into your active loadout - creature dresses, spells and co. load from it next game.",
                                    detail = "Unequip in Manage is clearing, not a refund. Subsequent play (creature kills, spell casts) makes this more expensive.",
                                    onConfirm = run,
                                    dontAskAgainLabel = "Don't ask me again",
                                ) else run()
                            },
                        )
                    }
                    // Only entries with more than one cost get the price row.
                    if (entry.costs.size > 1) {
                        if (canWear) Spacer(Modifier.height(Tokens.Spacing.SM))
                        // Cash is disabled only when buyable or stock is explicitly false, or the
                        // entry is owned; nulls allow it. The gem button is busy when the active
                        // backend id is gem. followed by the entry id, or that key is being
                        // selected.
                        DualPriceRow(
                            cashOffered = entry.cashAvailable == true,
                            cashEnabled = entry.buyable != false && entry.stockAvailable != false && !owned,
                            cashBusy = entryBusy,
                            cashOnClick = {
                                when (ref) {
                                    is CatalogRef.Store -> if (ref.item.requiresSub) onStatus("Subscriptions are available in the store.") else onBundle(entry)
                                    is CatalogRef.Licensed -> if (ref.item.requiresSub) onStatus("Subscription membership available in the store.") else onClickOwned(entry)
                                    is CatalogRef.MojangOutfit -> onMojang(entry)
                                    else -> Unit
                                }
                            },
                            gemOffered = entry.gemAvailable,
                            gemEnabled = entry.gemBuyable,
                            gemBusy = selection?.active?.get(category)?.let { getBackendId(it) } == "gem.${entry.id}" || selection?.selecting?.contains("gem.${entry.id}") == true,
                            gemPromo = entry.gemPromo,
                            gemOnClick = {
                                if (entry.gemReason != null) onStatus("Gem purchases unlock after the launch window.")
                                else when {
                                    // A non-null gemReason blocks every gem click before these
                                    // branches. Subscription items here only get an in-client
                                    // command hint.
                                    ref is CatalogRef.Store && ref.item.requiresSub -> ref.item.id.let { onStatus("Subscribe with gems in-client: /gems subscribe") }
                                    ref is CatalogRef.Licensed && ref.item.requiresSub -> ref.item.id.let { onStatus("Subscribe with gems in-client: /gems subscribe") }
                                    // use the picked variant, else the default one, else the only variant there is
                                    ref is CatalogRef.Licensed -> ref.item.id.let {
                                        // ifEmpty turns an empty pick into null, so it falls back.
                                        // For example, pick empty with default red keeps red; with
                                        // no pick, no default and variantIds [blue], withVariant
                                        // gets null while the callback receives blue.
                                        val keep = variantPicks[entry.id]?.ifEmpty { null } ?: entry.defaultVariantId
                                        onSelectVariant(entry.withVariant(keep), keep ?: entry.variantIds?.singleOrNull())
                                    }
                                    // Store refs forward the raw pick, which may be null or empty.
                                    ref is CatalogRef.Store -> onPickStoreVariant(entry, variantPicks[entry.id])
                                    else -> Unit
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
