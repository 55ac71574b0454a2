/*
 * Renders the cosmetics wardrobe as two columns. The left column holds a header and either the
 * purchase history or a lazy grid of entries built from the store data, the owned items, the
 * Mojang cape state and the outfit and skin libraries. The right column shows a preview or detail
 * panel for the current selection, or one of the cart, redeem, add-skin or emote-wheel panes.
 * Purchases, equipping and variant changes go up through callbacks. Section, sort, selection, pane
 * flags and the preview rotation are local Compose state; lambdas remembered with few keys read
 * that state when they run, so they always see its current values. The rotation animation and
 * scroll restoration are run by `LaunchedEffect` blocks keyed on that state.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.page.getCurrentPageSearchQuery
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.sets.DiscoveredBonuses
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Callers own the owned items, cart, status text, variant picks and aura colour and change them
 * through the callbacks. Everything else here is `remember`ed, so it survives recomposition but
 * resets if the composable leaves the tree. With `polyPlusAvailable` false, only the Cosmetics
 * section is offered and the store, library, redeem and add-skin features are skipped.
 */
@Composable
fun WardrobeShell(
    items: List<CosmeticUiItem>,
    ownedIds: Set<Int>,
    cart: List<CartEntry>,
    status: String?,
    variantPicks: Map<Int, Int>,
    auraColor: Int?,
    historyReloadKey: Int,
    onStatus: (String) -> Unit,
    onRefresh: () -> Unit,
    onPreviewAuraColor: (Int) -> Unit,
    onSelectAuraColor: (Int?) -> Unit,
    onSelectVariant: (Int, Int) -> Unit,
    onEquip: (CosmeticUiItem) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyBundle: (BundleInfo) -> Unit,
    onRemoveFromCart: (String) -> Unit,
    onCheckout: () -> Unit,
    polyPlusAvailable: Boolean = true,
    onConsent: (() -> Unit)? = {},
) {
    // Created once, so the store's loaded lists and flags persist across recompositions and
    // reloads replace them in place.
    val store = remember { WardrobeStoreData() }
    var storeReloadKey by remember { mutableIntStateOf(0) }
    // Reruns whenever `storeReloadKey` is bumped by the refresh action. Without Poly+ the store
    // never loads, so both loading flags are cleared here to keep the grid from waiting on them.
    LaunchedEffect(storeReloadKey) { if (polyPlusAvailable) store.load() else { store.loading = false; store.featuredLoading = false } }
    LaunchedEffect(Unit) { MojangCapeService.refreshIfNeeded() }

    // The first listed section is the starting one, since `section` is seeded from
    // `sections.first()`.
    val sections = if (polyPlusAvailable) WardrobeSection.entries else listOf(WardrobeSection.Cosmetics)
    var section by remember { mutableStateOf(sections.first()) }
    val query = getCurrentPageSearchQuery()
    var sort by remember { mutableStateOf(WardrobeSort.Popular) }
    // Stores only ids and keys. Each recomposition resolves it against the current data, so a
    // selection whose item has disappeared resolves to null and falls through to the plain preview
    // panel.
    var selection by remember { mutableStateOf<WardrobeSelection?>(null) }
    // Bumped to request a fresh preview of the selection.
    var previewRequest by remember { mutableIntStateOf(0) }
    var showCart by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var showRedeem by remember { mutableStateOf(false) }
    var addingSkin by remember { mutableStateOf(false) }
    var wheelMode by remember { mutableStateOf(false) }
    var wheelSlot by remember { mutableStateOf<Int?>(null) }
    // Where to return to when the emote wheel editor closes.
    var returnPoint by remember { mutableStateOf<Pair<WardrobeSection, Pair<Int, Int>>?>(null) }
    // Scroll position applied on the next section change.
    var pendingScroll by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Variant picks made for store entries.
    val storeVariantPicks = remember { mutableStateMapOf<Int, Int>() }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    val mojangState = MojangCapeService.state
    // Only shown on the emotes section; recomputed when the section changes.
    val keybindWarning = remember(section) { if (section == WardrobeSection.Emotes && polyPlusAvailable) emoteKeybindWarning() else null }
    // The libraries behind the outfits and skins sections need Poly+; refreshed on entry.
    LaunchedEffect(section) {
        if (!polyPlusAvailable) return@LaunchedEffect
        when (section) {
            // The outfits refresh is forced on each entry to the section, while the skins section
            // only refreshes when needed.
            WardrobeSection.Outfits -> { OutfitLibrary.refreshIfNeeded(reload = true); DiscoveredBonuses.ensureLoaded() }
            WardrobeSection.Skins -> { SkinLibrary.refreshIfNeeded(); OutfitLibrary.refreshIfNeeded() }
            else -> {}
        }
    }
    // Keys that rebuild the entries when the libraries change.
    val outfitKey = listOf(OutfitLibrary.outfits, OutfitLibrary.activeOutfitId, OutfitLibrary.state, OutfitLibrary.limit)
    // Each of these lists is compared by element equality when used as a `remember` key, so any
    // change in the listed library values rebuilds the entries.
    val skinKey = listOf(SkinLibrary.skins, SkinLibrary.state, SkinLibrary.wornSkinId(), SkinLibrary.limit)
    val discovered = DiscoveredBonuses.bonuses.collectAsState()
    val capeOrder = CapeOrder.revision
    // Whether another mod provides a local cape.
    val otherCape = rememberLocalModCape(CapeProvider.OTHER) != null
    val byType = store.byType
    val popular = store.popular
    val newest = store.newest
    val bundles = store.bundles
    val loading = store.loading
    val featuredLoading = store.featuredLoading
    val failedTypes = store.failedTypes
    val featuredFailed = store.featuredFailed
    // The grid contents are rebuilt only when one of these keys changes. The whole store object is
    // passed to the builder, but only the listed store fields act as keys.
    val entries = remember(
        section, items, ownedIds, byType, popular, newest, bundles, loading, featuredLoading, failedTypes, featuredFailed,
        mojangState, query, sort, keybindWarning, outfitKey, skinKey, discovered.value, capeOrder, otherCape,
    ) {
        buildWardrobeEntries(
            section, items, ownedIds, store, mojangState, query, sort, polyPlusAvailable, keybindWarning, discovered.value,
            otherCape,
        )
    }

    // Only recomputed when the store's typed, popular or newest lists change.
    val coverByVariant = remember(byType, popular, newest) { store.coversByVariant() }
    // Anchored dividers with their grid indices.
    val anchors = remember(entries) {
        // Example: entries [anchored Divider "Capes", card, card, anchored Divider "Hats"] give
        // [("Capes", 0), ("Hats", 3)]. Dividers without `anchor` set are skipped.
        entries.mapIndexedNotNull { index, entry ->
            (entry as? WardrobeEntry.Divider)?.takeIf { it.anchor }?.let { it.label to index }
        }
    }
    // The last anchor at or above the first visible item, else the first anchor.
    val activeAnchor = remember(anchors) {
        derivedStateOf {
            // Example with anchors at 0 and 3: first visible index 4 gives 3, and index 2 gives 0.
            // If the first anchor is at 2 and index 0 is visible, nothing is at or above, so the
            // fallback returns 2. `derivedStateOf` only notifies readers when this result changes,
            // not on every scroll frame.
            anchors.lastOrNull { it.second <= gridState.firstVisibleItemIndex }?.second
                ?: anchors.firstOrNull()?.second
        }
    }
    // The category that anchor begins - the backface follows it while scrolling.
    val activeAnchorLabel = remember(anchors) {
        // Maps the active index back to its label. It is null when there are no anchors.
        derivedStateOf { anchors.firstOrNull { it.second == activeAnchor.value }?.first }
    }
    // On a section change, apply the pending scroll position or go back to the top.
    LaunchedEffect(section) {
        // The pending position is read and cleared before scrolling, so it is used for exactly one
        // section change. It is set by the wheel toggle when it has to return to a different
        // section.
        val target = pendingScroll
        pendingScroll = null
        if (target != null) gridState.scrollToItem(target.first, target.second) else gridState.scrollToItem(0)
    }

    // Each of these lookups yields at most one non-null value, because `selection` holds a single
    // subtype. A lookup also yields null when its item is no longer in its source list.
    val selectedOwned = (selection as? WardrobeSelection.Owned)?.let { sel -> items.firstOrNull { it.groupId == sel.groupId && it.type == sel.type } }
    val selectedShop = (selection as? WardrobeSelection.Shop)?.let { sel -> store.all.firstOrNull { it.id == sel.infoId } }
    val selectedMojang = (selection as? WardrobeSelection.Mojang)?.let { sel -> (mojangState as? MojangCapeState.Loaded)?.capes?.firstOrNull { it.id == sel.capeId } }
    val selectedBundle = (selection as? WardrobeSelection.Bundle)?.let { sel -> store.bundles.firstOrNull { it.id == sel.bundleId } }
    val selectedOutfit = (selection as? WardrobeSelection.Outfit)?.let { sel -> OutfitLibrary.outfits.firstOrNull { it.id == sel.outfitId } }
    val selectedSkin = (selection as? WardrobeSelection.Skin)?.let { sel -> SkinLibrary.skins.firstOrNull { it.id == sel.skinId } }
    // Mojang capes and digital-library items carry their own identity down to
    // the panel header.
    val previewHeading = when {
        selectedMojang != null -> selectedMojang.name to CapeProvider.MOJANG.displayName
        selectedOutfit != null -> selectedOutfit.name to "Outfit"
        selectedSkin != null -> selectedSkin.name to "${selectedSkin.model.label} skin"
        else -> null
    }

    val selectedOwnedVariant = selectedOwned?.let { selectedVariantId(it, variantPicks) }
    // `previewRequest` is passed so that re-clicking the same card can ask for a new preview, even
    // when the selection itself is unchanged.
    val itemPreview = rememberSelectionPreview(selectedOwned, selectedOwnedVariant, selectedMojang, previewRequest)
    val outfitPreview = rememberOutfitPreview(selectedOutfit)
    val skinPreview = rememberSkinPreview(selectedSkin)
    // Emotes preview by their selected variant.
    val emoteVariant = selectedOwned?.takeIf { it.type == CosmeticType.Emote }
        ?.let { selectedVariantId(it, variantPicks) }
    val emotePreview = rememberEmotePreview(emoteVariant, previewRequest)
    // The first available preview wins.
    val selectionPreview = outfitPreview ?: skinPreview ?: itemPreview ?: emotePreview

    // Persists across selections.
    val previewRotation = remember { PreviewRotation(202.9f) }
    // Null with nothing selected; otherwise whether the selection is viewed from the back.
    val selectionShowsBack = when {
        selection == null -> null
        else -> {
            // A Mojang cape always faces back. Owned and shop items face back when their type is
            // in `BACK_VIEW_TYPES`, and a null type is not in the set.
            selectedMojang != null ||
                selectedOwned?.type in BACK_VIEW_TYPES ||
                selectedShop?.type in BACK_VIEW_TYPES
        }
    }
    // True only while scrolling the Cosmetics grid with the Cape category's divider as the active
    // anchor.
    val scrollShowsBack = section == WardrobeSection.Cosmetics && activeAnchorLabel.value == CosmeticType.Cape.displayName
    // Local so it can fade between the scroll angle and the (flipped) selection angle.
    var showBack by remember { mutableStateOf(false) }
    // Scroll drives the target; a selection overrides it.
    LaunchedEffect(scrollShowsBack) { showBack = scrollShowsBack }
    // Runs after the scroll effect on a selection change, so a selection's facing wins. Clearing
    // the selection leaves the last facing in place.
    LaunchedEffect(selection) { selectionShowsBack?.let { showBack = it } }
    // Bumped to replay the rotation animation after a reset.
    var rotationResets by remember { mutableIntStateOf(0) }
    // A user drag abandons the animation; the pitch is eased to level in the same tween.
    LaunchedEffect(showBack, rotationResets) {
        // Once the user has dragged, the preview is left alone until `resetRotation` clears the
        // flag.
        if (previewRotation.userRotated) return@LaunchedEffect
        val target = if (showBack) 22.9f else 202.9f
        val startYaw = previewRotation.yaw
        val startPitch = previewRotation.pitch
        // Short way round.
        val delta = ((target - startYaw) % 360f + 540f) % 360f - 180f
        // t runs from 0 to 1 over a 300 ms tween. A drag during the animation stops further writes
        // but leaves the angle where it was.
        animate(0f, 1f, animationSpec = Motion.spec(tween(300))) { t, _ ->
            if (previewRotation.userRotated) return@animate
            previewRotation.yaw = startYaw + delta * t
            // The pitch eases linearly from its start value to 0 as t reaches 1.
            previewRotation.pitch = startPitch * (1f - t)
        }
    }
    // Clears the user's drag and replays the animation.
    val resetRotation: () -> Unit = remember(previewRotation) {
        { previewRotation.userRotated = false; rotationResets++ }
    }

    // Checks happen in order: an emote whose variant is already on the wheel is refused, then a
    // slot must have been picked in the editor. Only a slot on the wheel is assigned, and only
    // then is the slot cleared, so a failed placement keeps the slot for another try.
    val addToWheel: (CosmeticUiItem) -> Unit = remember(onStatus) {
        { item: CosmeticUiItem ->
            if (item.groupId in EmoteWheels.slots()) onStatus("Already in the wheel.")
            else {
                val slot = wheelSlot
                when {
                    slot == null -> onStatus("Pick a slot in the preview first.")
                    slot in 0 until EmoteWheels.SLOT_COUNT -> {
                        EmoteWheels.assign(EmoteWheels.activeIndex, slot, item.groupId)
                        onStatus("Slot $slot: ${item.name}")
                        wheelSlot = null
                    }
                    else -> onStatus("Couldn't place ${item.name}.")
                }
            }
        }
    }

    // The grid column takes all remaining width, and the preview column is fixed at 320 dp.
    Row(modifier = Modifier.fillMaxSize().padding(horizontal = 25.dp), horizontalArrangement = Arrangement.spacedBy(16f.dp)) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12f.dp)) {
            // Switching sections closes history and the add-skin pane. The grid scroll is reset by
            // the `LaunchedEffect(section)` above.
            val onSection = remember { { value: WardrobeSection -> showHistory = false; addingSkin = false; section = value } }
            val onAnchor: (Int) -> Unit = remember(scope, gridState) { { index: Int -> scope.launch { gridState.animateScrollToItem(index) } } }
            // Steps to the next sort and wraps. With three sorts, the third goes back to the
            // first.
            val cycleSort = remember { { sort = WardrobeSort.entries[(sort.ordinal + 1) % WardrobeSort.entries.size] } }
            val toggleHistory = remember { { showHistory = !showHistory } }
            // `section` is read when the action runs, not when it is remembered. The library
            // refresh runs on the IO dispatcher so the network calls stay off the UI thread.
            val refreshAction = remember(onRefresh, polyPlusAvailable, scope) {
                {
                    onRefresh()
                    if (polyPlusAvailable) {
                        scope.launch(Dispatchers.IO) {
                            when (section) {
                                WardrobeSection.Outfits -> { OutfitLibrary.refresh(); DiscoveredBonuses.refresh() }
                                WardrobeSection.Skins -> SkinLibrary.refresh()
                                else -> OutfitLibrary.refresh()
                            }
                        }
                    }
                    // Only the Cosmetics section bumps the store reload key, which reruns the
                    // store `LaunchedEffect`.
                    if (section == WardrobeSection.Cosmetics) storeReloadKey++
                }
            }
            // The cart and redeem panes exclude each other, and each toggle closes the other one.
            val toggleCart = remember { { showCart = !showCart; showRedeem = false } }
            val toggleRedeem = remember { { showRedeem = !showRedeem; showCart = false; addingSkin = false } }
            WardrobeHeader(
                sections, section, anchors, activeAnchor.value, sort, cart.size,
                showHistory, polyPlusAvailable, onSection, onAnchor, cycleSort,
                toggleHistory, refreshAction, toggleCart, toggleRedeem,
            )
            // History replaces the whole grid. The header stays visible so history can be toggled
            // off again.
            if (showHistory) {
                HistoryScreen(ownedIds = ownedIds, reloadKey = historyReloadKey)
            } else {
                // Rebuilt every recomposition and used by the grid to mark cards already in the
                // cart.
                val cartKeys = cart.map { it.key }.toSet()
                val busy = MojangCapeService.busy
                // Cover lookup per card.
                val cover = remember(coverByVariant) { { item: CosmeticUiItem -> item.variants.firstNotNullOfOrNull { coverByVariant[it.id] } } }
                // In wheel mode, clicking equip adds the emote to the wheel instead of equipping
                // it, and the selection is left unchanged.
                val onEquipWheel: (CosmeticUiItem) -> Unit = remember(addToWheel, onEquip) {
                    { item: CosmeticUiItem ->
                        if (wheelMode) addToWheel(item)
                        else {
                            onEquip(item)
                            selection = WardrobeSelection.Owned(item.groupId, item.type)
                            showCart = false
                        }
                    }
                }
                // Unlike `onEquipWheel`, this always selects and previews the card. In wheel mode
                // it also tries to add it to the wheel.
                val wheelCard: (CosmeticUiItem) -> Unit = remember(addToWheel) {
                    { item: CosmeticUiItem ->
                        selection = WardrobeSelection.Owned(item.groupId, item.type)
                        previewRequest++
                        showCart = false
                        if (wheelMode) addToWheel(item)
                    }
                }
                val previewCard: (CosmeticUiItem) -> Unit = remember {
                    { item: CosmeticUiItem ->
                        selection = WardrobeSelection.Owned(item.groupId, item.type)
                        // The counter is bumped even when the same item is already selected, so
                        // the preview is rebuilt on every click.
                        previewRequest++
                        showCart = false
                    }
                }
                // A store entry the player already owns opens as an owned item, so it gets the
                // equip and variant preview panel rather than the purchase panel. An owned id with
                // no matching item falls back to the shop selection.
                val onShopPick: (CosmeticStoreInfo) -> Unit = remember(items, ownedIds) {
                    { info: CosmeticStoreInfo ->
                        val owned = if (info.id in ownedIds) items.ownerOf(info.id) else null
                        selection = if (owned != null) WardrobeSelection.Owned(owned.groupId, owned.type) else WardrobeSelection.Shop(info.id)
                        showCart = false
                    }
                }
                // Store variant picks live only in this composable, separate from the caller's
                // `variantPicks` for owned items.
                val onVariantPick = remember { { infoId: Int, variantId: Int -> storeVariantPicks[infoId] = variantId } }
                // `onCapePick` also asks `toggleMojangCape` to apply the cape, while
                // `onCapeSelect` only selects it for preview.
                val onCapePick = remember(onStatus) { { c: MojangCape? -> if (c != null) { toggleMojangCape(c, onStatus); selection = WardrobeSelection.Mojang(c.id); showCart = false } } }
                val onCapeSelect = remember { { c: MojangCape -> selection = WardrobeSelection.Mojang(c.id); showCart = false } }
                val onBundlePick = remember { { b: BundleInfo -> selection = WardrobeSelection.Bundle(b.id); showCart = false } }
                // This does not change the section. Picking Skins opens the add-skin pane, and any
                // other value closes it.
                val onSectionPick = remember { { value: WardrobeSection -> addingSkin = value == WardrobeSection.Skins; showCart = false; showRedeem = false } }
                val onOutfitPick = remember { { outfit: OutfitInfo -> selection = WardrobeSelection.Outfit(outfit.id); showCart = false } }
                val onSkinPick = remember { { skin: PlayerSkinInfo -> selection = WardrobeSelection.Skin(skin.id); showCart = false } }
                WardrobeGrid(
                    entries = entries,
                    state = gridState,
                    ownedIds = ownedIds,
                    cartKeys = cartKeys,
                    selection = selection,
                    variantPicks = variantPicks,
                    storeVariantPicks = storeVariantPicks,
                    mojangBusy = busy,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    coverFor = cover,
                    onOwned = onEquipWheel,
                    onClickOwned = wheelCard,
                    onPreviewOwned = previewCard,
                    onSelectVariant = onSelectVariant,
                    onShop = onShopPick,
                    onPickStoreVariant = onVariantPick,
                    onAddToCart = onAddToCart,
                    onBuyNow = onBuyNow,
                    onMojang = onCapePick,
                    onPreviewMojang = onCapeSelect,
                    onBundle = onBundlePick,
                    onBuyBundle = onBuyBundle,
                    onLibraryAction = onSectionPick,
                    onSelectOutfit = onOutfitPick,
                    onSelectSkin = onSkinPick,
                    onStatus = onStatus,
                    onConsent = onConsent,
                )
            }
        }
        Column(modifier = Modifier.width(320.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12f.dp)) {
            if (polyPlusAvailable) {
                // Turning wheel mode on saves the section and exact scroll offset, then jumps to
                // Emotes. Turning it off clears the chosen slot and restores the saved point.
                val onWheelToggle: (Boolean) -> Unit = remember(gridState, scope) {
                    { next: Boolean ->
                        showCart = false
                        showRedeem = false
                        addingSkin = false
                        if (next) {
                            // Remember the section and scroll position to come back to.
                            returnPoint = section to (gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset)
                            showHistory = false
                            section = WardrobeSection.Emotes
                        } else {
                            wheelSlot = null
                            val back = returnPoint
                            returnPoint = null
                            if (back != null) {
                                // When the section is unchanged, the section `LaunchedEffect` will
                                // not rerun, so the scroll is applied directly. Otherwise
                                // `pendingScroll` is set before the section changes so that effect
                                // can consume it.
                                if (back.first == section) {
                                    scope.launch { gridState.scrollToItem(back.second.first, back.second.second) }
                                } else {
                                    pendingScroll = back.second
                                    section = back.first
                                }
                            }
                        }
                        // Set after the section handling, so both changes land in the same
                        // recomposition.
                        wheelMode = next
                    }
                }
                PreviewModeToggle(wheelMode, onWheelToggle)
                if (!wheelMode) OutfitSwitcher(onStatus)
            }
            // The first matching branch wins: cart, redeem, add-skin, wheel editor, shop detail,
            // bundle detail, then the preview panel. An open pane therefore hides the selection's
            // detail without clearing it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { when {
                showCart -> WardrobeCartPane(cart, status, onClose = { showCart = false }, onRemove = onRemoveFromCart, onCheckout = onCheckout)
                showRedeem && polyPlusAvailable -> RedeemCodePanel(onClose = { showRedeem = false }, modifier = Modifier.fillMaxSize())
                addingSkin && polyPlusAvailable -> AddSkinPanel(onClose = { addingSkin = false }, onStatus = onStatus, modifier = Modifier.fillMaxSize())
                wheelMode -> EmoteWheelEditor(
                    selectedSlot = wheelSlot,
                    onSelectSlot = { slot -> wheelSlot = slot },
                    coverForEmote = { coverByVariant[it] },
                    modifier = Modifier.fillMaxSize(),
                )
                selectedShop != null -> {
                    // Resolves the store variant on render.
                    val variant = selectedStoreVariant(selectedShop, storeVariantPicks, ownedIds)
                    StoreDetailPanel(
                        item = selectedShop,
                        selectedVariant = variant,
                        status = status,
                        ownedIds = ownedIds,
                        inCart = cart.map { it.key }.contains(cosmeticCartKey(variant.id)),
                        onSelectVariant = { vid -> storeVariantPicks[selectedShop.id] = vid },
                        onAddToCart = onAddToCart,
                        onBuyNow = onBuyNow,
                        modifier = Modifier.fillMaxSize(),
                        previewRotation = previewRotation,
                        onResetRotation = resetRotation,
                    )
                }
                // The buy action passes the resolved bundle object, not just its id.
                selectedBundle != null -> BundleDetailPanel(selectedBundle, status, { onBuyBundle(selectedBundle) }, Modifier.fillMaxSize())
                else -> {
                    // The owned item is only passed when no heading replaces it.
                    val item = if (previewHeading == null) selectedOwned else null
                    // Null when nothing owned is selected. `onVariantChange` also does nothing in
                    // that case.
                    val variantId = selectedOwned?.let { selectedVariantId(it, variantPicks) }
                    PreviewPanel(
                        item, status, Modifier.fillMaxSize(),
                        heading = previewHeading,
                        selectedVariantId = variantId,
                        onSelectVariant = { id -> if (selectedOwned != null) onSelectVariant(selectedOwned.groupId, id) },
                        rotation = previewRotation,
                        onResetRotation = resetRotation,
                        selectionPreview = selectionPreview,
                        showAuraColor = selectedOwned?.type == CosmeticType.Aura,
                        auraColor = auraColor,
                        onPreviewAuraColor = onPreviewAuraColor,
                        onSelectAuraColor = onSelectAuraColor,
                    )
                }
            } }
        }
    }
}

/**
 * The wardrobe before the player allows online services: the shell without Poly+ (its Cosmetics
 * section, Mojang's capes only), no owned items, cart or store; [onConsent] is the consent note's action.
 */
@Composable
fun MinecraftCapesOnlyScreen(onConsent: () -> Unit = {}) {
    var status by remember { mutableStateOf<String?>(null) }
    WardrobeShell(
        emptyList(), emptySet(), emptyList(), status, emptyMap(), null, 0, { status = it }, {}, {}, {}, { _, _ -> }, {},
        { _, _ -> }, { _, _ -> }, {}, {}, {}, polyPlusAvailable = false, onConsent = onConsent,
    )
}
