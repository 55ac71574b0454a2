/*
 * Builds the lobby wardrobe screen in Compose. WardrobeContent owns the picker state, polls
 * cosmetic load progress and the lobby scene on a timer, and resolves outfit, skin, hovered or
 * selected item, cape and emote picks into a single preview, which it pushes to LobbyWardrobe
 * after each composition. WardrobeBody takes that state plus callbacks and lays out two areas. On
 * the left is the rotatable player preview with status cards and navigation. On the right is the
 * emote wheel, the home rail and grid, or the open drawer panel. All navigation goes through the
 * shared DrawerState, and any change of its page clears every pick held by WardrobeContent.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.TryInfo
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.rememberEmotePreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberOutfitPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberPreviewBonuses
import org.melmevik.polyplus.client.gui.wardrobe.rememberSelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSkinPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberTryInfo
import org.melmevik.polyplus.client.gui.wardrobe.rememberTryOn
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Rasterised once when the file is first loaded, so every composition of the Mojang rail row
 * reuses the same bitmap instead of rendering the SVG again.
 */
private val MOJANG_RAIL_ICON: ImageBitmap = PolySvgIcons.painter(
    resource = "assets/polyplus/icons/mojang_cape.svg",
    weight = 500,
    grade = 0,
    opticalSize = 24,
).imageBitmap

/**
 * Holds all mutable wardrobe state and derives the preview from it. Only the results and callbacks
 * go down to WardrobeBody, so child composables never write this state directly. Online status is
 * the only outside key: when it changes, the polling loop restarts, and the item list switches
 * between the catalog and empty.
 */
@Composable
private fun WardrobeContent(
    online: Boolean,
    onBack: () -> Unit,
    onMarketplace: () -> Unit,
    onAccepted: () -> Unit,
) {
    // Increased on every poll tick and on retry. Values computed with remember(refreshKey) or
    // LaunchedEffect(refreshKey), such as the item list, owned ids and aura colour, are rebuilt on
    // each increase.
    var refreshKey by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }
    // A plain snapshot rather than a live observation, so load progress only shows up when the
    // poll loop below replaces it.
    var loadState by remember { mutableStateOf(CosmeticLoadProgress.snapshot()) }
    val drawer = remember { DrawerState() }
    // Stores the type and group key, not the item itself, so the pick is looked up against the
    // current items on every recomposition. If the item disappears after a refresh, selectedItem
    // becomes null.
    var selected by remember { mutableStateOf<Pair<CosmeticType, CosmeticGroupKey>?>(null) }
    var selectedCape by remember { mutableStateOf<MojangCape?>(null) }
    // hovered is the card under the pointer. hoverLeft marks that the pointer has left a card, so
    // the hover-clearing effect can wait before dropping it.
    var hovered by remember { mutableStateOf<PickerEntry?>(null) }
    var hoverLeft by remember { mutableStateOf(false) }

    val tryBarHover = remember { MutableInteractionSource() }
    // Tracks pointer hover on the try bar. While it is true, the delayed hover clear below does
    // not fire.
    val overTryBar by tryBarHover.collectIsHoveredAsState()
    var selection by remember { mutableStateOf<WardrobeSelection?>(null) }
    var wheelSlot by remember { mutableStateOf<Int?>(null) }
    // Increased by every onSelection call and passed to the panel as its history key, so a new
    // selection always changes that key, even when the selection value is the same.
    var historyKey by remember { mutableIntStateOf(0) }
    // Starts true and is set false only through onConsent, after which the panel stops showing the
    // consent card.
    var consentCard by remember { mutableStateOf(true) }


    // Kept as a State object and updated from its own effect, so a new colour does not force the
    // remember block to rerun.
    val auraColor = remember { mutableStateOf(CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())) }
    var liveScene by remember { mutableStateOf(LobbyScene.showing()) }

    val store = remember { WardrobeStoreData() }

    // Shared map from item to chosen variant. selectedVariantId reads it here, and the panels and
    // wheel receive the same map, so a variant chosen in one place shows up everywhere.
    val variantPicks = remember { mutableStateMapOf<Any, Any>() }

    // The starting yaw of 164 matches the front-facing rest target used by the facing effect
    // below, so the first facing animation has no distance to cover.
    val rotation = remember { PreviewRotation(164f) }

    // Restarts whenever online changes. Online, it refreshes cosmetics. Offline, it opens the cape
    // slot straight away. Mojang capes are refreshed in both cases. The loop then runs until the
    // effect is cancelled. It polls every 200 ms while cosmetics are still loading and every 1500
    // ms once they are ready or the client is offline. Each tick replaces loadState and liveScene
    // and increases refreshKey.
    LaunchedEffect(online) {
        if (online) PolyPlusClient.refreshCosmeticsIfNeeded()
        else drawer.open(DrawerPage.Slot(CosmeticType.Cape))
        MojangCapeService.refreshIfNeeded()
        while (true) {
            loadState = CosmeticLoadProgress.snapshot()
            liveScene = LobbyScene.showing()
            refreshKey += 1
            delay(if (loadState.ready || !online) 1_500L else 200L)
        }
    }

    // Runs on every poll tick, because refreshKey changes on each tick.
    LaunchedEffect(refreshKey) {
        auraColor.value = CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())
    }
    // Keyed on both flags, so entering the try bar or hovering a new card cancels the 600 ms wait.
    // For example, if the pointer leaves a card at 0 ms and reaches the try bar at 300 ms, the
    // delay is cancelled and the hover is kept. Only a full 600 ms away from both clears it.
    LaunchedEffect(hoverLeft, overTryBar) {
        if (hoverLeft && !overTryBar) {
            delay(600)
            hovered = null
            hoverLeft = false
        }
    }

    // The slot type of an open slot page. In the wheel view with no slot it falls back to Emote,
    // and otherwise it is null. It only decides whether the preview turns to show the back.
    val drawerTarget = drawer.slotType ?: if (drawer.view == WardrobeView.Wheel) CosmeticType.Emote else null
    LaunchedEffect(drawer.view) {
        when (drawer.view) {
            // Entering the outfits view always forces an outfit reload. The skins view refreshes
            // the skin library and the outfit library only if needed.
            WardrobeView.Outfits -> OutfitLibrary.refreshIfNeeded(force = true)
            WardrobeView.Skins -> { SkinLibrary.refreshIfNeeded(); OutfitLibrary.refreshIfNeeded() }
            else -> Unit
        }
    }
    // rememberCosmeticItems is still called when offline and its result is simply dropped. This
    // keeps the composable call sequence the same across online changes while showing no items
    // offline.
    val items = rememberCosmeticItems(refreshKey).takeIf { online } ?: emptyList()
    val ownedIds = remember(refreshKey) { CosmeticCatalog.ownedIds() }
    // Any state other than Loaded, such as loading or failed, yields no Mojang capes rather than
    // an error.
    val mojangCapes = (MojangCapeService.state as? MojangCapeState.Loaded)?.capes ?: emptyList()

    val selectedItem = selected?.let { (type, key) -> items.firstOrNull { it.type == type && it.key == key } }
    // A hovered card wins over the selection. The selected item is used only when nothing is
    // hovered. A hovered entry that has no item gives null rather than falling back to the
    // selection.
    val triedItem = hovered?.item ?: if (hovered == null) selectedItem else null
    val triedVariant = triedItem?.let { selectedVariantId(it, variantPicks) }
    // The picked Mojang cape joins the preview only while nothing is hovered, so hovering a card
    // temporarily replaces it.
    val selectionPreview = rememberSelectionPreview(triedItem, triedVariant, selectedCape.takeIf { hovered == null })

    val activeOutfit = (selection as? WardrobeSelection.Outfit)?.let { sel -> OutfitLibrary.outfits.firstOrNull { it.id == sel.outfitId } }
    val activeSkin = (selection as? WardrobeSelection.Skin)?.let { sel -> SkinLibrary.skins.firstOrNull { it.id == sel.skinId } }
    val outfitPreview = rememberOutfitPreview(activeOutfit)
    val skinPreview = rememberSkinPreview(activeSkin)

    val emoteId = triedItem?.takeIf { it.type == CosmeticType.Emote }?.let { selectedVariantId(it, variantPicks) }
    val emotePreview = rememberEmotePreview(emoteId, 0)

    // Order of precedence: a chosen outfit, then a chosen skin, then the item or cape preview,
    // then the emote preview. The first non-null one is shown.
    val preview = outfitPreview ?: skinPreview ?: selectionPreview ?: emotePreview
    // Runs after every successful composition. LobbyWardrobe therefore always matches the current
    // preview, and gets null when the preview has no Override source.
    SideEffect { LobbyWardrobe.setPreview((preview?.source as? PlayerPreviewSource.Override)) }
    // Clears the preview, rest turn and effect in LobbyWardrobe when this screen leaves
    // composition, so the lobby is not left showing wardrobe state.
    DisposableEffect(Unit) { onDispose { LobbyWardrobe.setPreview(null); LobbyWardrobe.setRestTurn(null); LobbyWardrobe.playEffect(null) } }

    // Single-item try-on applies only when no outfit or skin preview is active, because those take
    // over the whole model.
    val tryItem = triedItem.takeIf { outfitPreview == null && skinPreview == null }
    val tryVariantId = tryItem?.let { selectedVariantId(it, variantPicks) }
    // Uses the variant's piece list when it has one, or otherwise a one-element list holding the
    // variant id. It becomes an empty list when there is no variant id, and null when nothing is
    // being tried.
    val tryAll = tryItem?.let { it.variant(tryVariantId)?.pieces ?: listOfNotNull(tryVariantId) }
    val tryInfo = rememberTryInfo(tryAll)
    // A pair of (type, key) and the variant id. Changing either the item or its variant gives a
    // new key, and therefore a fresh try-on object from rememberTryOn.
    val tryKey = (tryItem?.let { it.type to it.key }) to tryVariantId
    val tryOn = rememberTryOn(tryKey)

    // With no preview, bonuses are computed from the locally equipped cosmetics, so the numbers
    // still reflect what the player wears.
    val previewIds = preview?.ids ?: CosmeticCatalog.localEquipped().equipped.values
    val previewBonuses = rememberPreviewBonuses(previewIds)
    // Copies the bonuses into whichever try-on object is current, and runs again when either the
    // object or the bonuses change.
    LaunchedEffect(tryOn, previewBonuses) { tryOn.bonuses = previewBonuses }
    // onDispose sees the liveScene value from the composition that launched this effect. When the
    // scene flips from live to not live, the old try-on is therefore torn down. When it flips the
    // other way, the old try-on is only cleared.
    DisposableEffect(tryOn, liveScene) { onDispose { (if (liveScene) tryOn.teardown() else tryOn.clear()) } }

    // In the live lobby scene, effects are dropped from the overlay info, and the overlay shows
    // only the rest.
    val tryInfoForOverlay = if (liveScene) tryInfo.withoutEffects() else tryInfo

    // Resets every pick and hover made in the drawer.
    fun clearPicks() {
        selected = null
        selectedCape = null
        hovered = null
        hoverLeft = false
        selection = null
        wheelSlot = null
    }
    // Also runs on first composition. Every page change, including the automatic cape page opened
    // offline, wipes picks and hovers.
    LaunchedEffect(drawer.page) { clearPicks() }

    // Wings stay front-facing even though they are in BACK_VIEW_TYPES.
    val facingBack = drawerTarget in BACK_VIEW_TYPES && drawerTarget != CosmeticType.Wings
    LaunchedEffect(rotation) { snapshotFlow { rotation.yaw }.collect { } }
    // The rest turn sent to the lobby is the target minus 180, giving -16 for the front and -195
    // for the back. delta is the shortest signed turn, in the range -180 to below 180. For
    // example, from yaw 170 to -15: (-185 % 360 + 540) % 360 - 180 = 175, so the model turns 175
    // degrees the short way instead of -185.
    LaunchedEffect(facingBack) {
        val target = if (facingBack) -15f else 164f
        LobbyWardrobe.setRestTurn(target - 180f)

        if (!rotation.userRotated) {
            val start = rotation.yaw
            val delta = ((target - start) % 360f + 540f) % 360f - 180f
            val spec = Motion.spec(tween<Float>(300))
            // userRotated is checked on every frame. If the user drags partway through, the tween
            // stops writing yaw and the drag position is kept.
            animate(0f, 1f, animationSpec = spec) { t, _ ->
                if (!rotation.userRotated) rotation.yaw = start + delta * t
            }
        }
    }

    // Keyed on the message, so a new, different message restarts the 4 second timer. The message
    // is then cleared to hide the toast.
    LaunchedEffect(status) { if (status != null) { delay(4_000); status = null } }
    // The rail groups are rebuilt only when the items, the Mojang capes or the online flag change,
    // not on every poll tick.
    val groups = remember(items, mojangCapes, online) { railGroups(items, mojangCapes, online) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // onRetry retries failed asset and skin loads, then increases refreshKey so the items are
        // rebuilt. The active cape id falls back from the picked cape (only while nothing is
        // hovered) to the preview's cape, and then to the equipped Mojang cape.
        WardrobeBody(
            drawer = drawer,
            rotationState = rotation,
            preview = preview,
            outfitPreview = tryOn,
            groups = groups,
            online = online,
            onBack = onBack,
            loadState = loadState,
            tryInfo = tryInfoForOverlay,
            liveScene = liveScene,
            onRetry = { AssetLoader.retryFailed(); CosmeticSkinLoader.retryFailed(); refreshKey += 1 },
            status = status,
            refreshKey = refreshKey,
            historyKey = historyKey,
            onStatus = { status = it },
            items = items,
            variantPicks = variantPicks,
            onSelection = { selection = it; historyKey += 1 },
            store = store,
            ownedIds = ownedIds,
            consentCard = consentCard,
            onConsent = { consentCard = false },
            onMarketplace = onMarketplace,
            hovered = hovered,
            onHover = { hovered = it; if (it == null) hoverLeft = true },
            activeCapeId = selectedCape.takeIf { hovered == null }?.id ?: preview?.capeId ?: MojangCapeService.equipped()?.id,
            showItemSelection = hovered == null,
        )
    }
}



/**
 * Stateless layout. All changes go back up through the callbacks, or into the DrawerState, store
 * and variantPicks objects it is handed. The left column shows only while showItemSelection is
 * true. The right side switches between the wheel and the drawer or home pane by drawer.view.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WardrobeBody(
    drawer: DrawerState,
    rotationState: PreviewRotation,
    preview: SelectionPreview?,
    outfitPreview: PreviewTryOn,
    groups: List<TypeGroup>,
    online: Boolean,
    onBack: () -> Unit,
    loadState: CosmeticLoadProgress.Snapshot,
    tryInfo: TryInfo,
    liveScene: Boolean,
    onRetry: () -> Unit,
    status: String?,
    refreshKey: Int,
    historyKey: Int,
    onStatus: (String?) -> Unit,
    items: List<CosmeticUiItem>,
    variantPicks: MutableMap<Any, Any>,
    onSelection: (WardrobeSelection?) -> Unit,
    store: WardrobeStoreData,
    ownedIds: Set<String>,
    consentCard: Boolean,
    onConsent: () -> Unit,
    onMarketplace: () -> Unit,
    hovered: PickerEntry?,
    onHover: (PickerEntry?) -> Unit,
    activeCapeId: String?,
    showItemSelection: Boolean,
) {
    // A card click goes to drawer.selectItem by entry id. Cards without an entry do nothing.
    val handleSelect: (PickerEntry) -> Unit = { item -> drawer.selectItem(item.id) }
    val handleClick: (ItemCardData) -> Unit = { card -> card.entry?.let(handleSelect) }
    // When the drawer stack was opened from a panel-pushing origin, confirming only reports that
    // the item was added. Otherwise, skin sub-types are recorded in the store, and any other type
    // clears the outfit or skin selection so the item preview can show. Variant effects are then
    // applied, a status is posted, and the drawer steps back one level.
    val confirmEntry: (PickerEntry) -> Unit = { item ->
        if (drawer.stackOrigin.pushesPanel) {
            onStatus("Added to wheel.")
        } else {
            if (item.type in SKIN_SUB_TYPES) store.mark(item.type, item.id)
            else onSelection(null)
            item.variantUi?.let { applyVariantEffects(it, liveScene, tryInfo) }
            val label = if (item.type == CosmeticType.Cape) "Cape selected!" else "Equipped."
            onStatus("${label} Loaded in game.")
            drawer.back()
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val innerW = maxWidth
        // Defined once as a lambda and invoked inside the rail. The outfit library group opens the
        // Outfits page, and every other group opens its own slot page.
        val groupList = {
            GroupList(
                groups = groups, selectedKey = drawer.railKey,
                onSelect = { group ->
                    when (group.group) {
                        CosmeticGroupKey.outfitLibrary -> drawer.open(DrawerPage.Outfits)
                        else -> drawer.open(DrawerPage.Slot(group.group))
                    }
                },
            )
        }
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            if (showItemSelection) {
                Box(Modifier.width(panelPrimaryWidth(innerW)).fillMaxHeight()) {
                    // The last flag turns auto-rotate off in the live scene. The callback only
                    // reports the new auto-rotate state as a status toast.
                    WardrobePreview(Modifier.fillMaxSize(), preview, rotationState, outfitPreview, !liveScene) { on ->
                        onStatus("Auto-rotate ${if (on) "on" else "off"}.")
                    }
                    // The gradient starts at an infinite y, which pins it to the bottom edge. It
                    // fades from dark at bottom-left to transparent toward top-right, keeping the
                    // cards below readable over the model.
                    Box(Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(Color.Black.copy(alpha = 0.78f), Color.Transparent, Color.Transparent),
                            start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(380f, 0f)),
                    ))
                    TopGradient()
                    Column(
                        Modifier.fillMaxSize().padding(top = 30.dp, bottom = 32.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        // Steps back inside the drawer while an entry is open, and leaves the
                        // wardrobe only from the top level.
                        FloatingBackButton { if (drawer.entry != null) drawer.back() else onBack() }
                        Spacer(Modifier.weight(1f))
                        // At most one of these cards shows. The offline card wins over the loading
                        // card, and the loading card wins over the live-scene bar.
                        if (!online) {
                            OfflineAuthCard { WasupModalController.show() }
                            Spacer(Modifier.height(10.dp))
                        } else if (!loadState.ready) {
                            LoadingStatusCard(
                                loadState = loadState, tryInfo = tryInfo, liveScene = liveScene,
                                onRetry = onRetry,
                            )
                            Spacer(Modifier.height(10.dp))
                        } else if (liveScene && tryInfo.hasContent) {
                            LiveSceneBar(tryInfo = tryInfo)
                            Spacer(Modifier.height(10.dp))
                        }
                        if (status != null) {
                            ActionToast(status)
                            Spacer(Modifier.height(10.dp))
                        }
                        // True only when a search is typed, nothing matched, and no listing is
                        // still running. In that case the breadcrumb and header are hidden, so the
                        // empty-result message stands alone.
                        val emptyDrawer =
                            CosmeticSearch.query.isNotEmpty() && drawer.listingItems.isEmpty() && !drawer.listing.running
                        if (!emptyDrawer) {
                            drawer.entry?.let { ctx ->
                                CardEntrance(key = ctx, modifier = Modifier.padding(bottom = 8.dp)) {
                                    // A Home crumb appears only when atView is true. Clicking any
                                    // crumb cancels the running drawer operation, but only Home
                                    // also navigates.
                                    DrawerBreadcrumb(
                                        contextLabel = ctx.label, icon = ctx.icon,
                                        segments = if (drawer.atView) listOf("Home", ctx.label) else listOf(ctx.label),
                                        onCrumb = { seg ->
                                            drawer.cancelOperation()
                                            if (seg == "Home") drawer.open(DrawerPage.Home)
                                        },
                                    )
                                }
                            }
                            if (drawer.panelKind.showHeader) {
                                CardEntrance(
                                    key = drawer.page, resolution = drawer.transition.resolution,
                                    modifier = Modifier.padding(bottom = 8.dp, start = 4.dp),
                                ) {
                                    DrawerHeader(drawer.panelKind.title)
                                }
                            }
                        }
                    }
                }
                // The gap narrows to half in the wheel view, so the wheel sits closer to the
                // preview.
                Spacer(Modifier.width(if (drawer.view == WardrobeView.Wheel) W / 2 else W))
            }
            // The wheel gets the full drawer padding on the right, and other views only 4 dp.
            val contentPad = if (drawer.view == WardrobeView.Wheel) DRAWER_PAD else 4.dp
            Box(
                Modifier.fillMaxSize().padding(vertical = 144.dp).padding(end = contentPad),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The two AnimatedVisibility blocks use opposite conditions, so switching view
                // cross-fades them. The wheel slides in from the right by half its width, and the
                // other pane from the left by its full width.
                AnimatedVisibility(
                    drawer.view == WardrobeView.Wheel,
                    modifier = Modifier.fillMaxHeight(),
                    enter = fadeIn(Motion.spec(300)) + slideInHorizontally(Motion.spec(300)) { it / 2 },
                    exit = fadeOut(Motion.spec(300)) + slideOutHorizontally(Motion.spec(300)) { it / 2 },
                ) {
                    // When the slot of a wheel entry is gone, the selection is cleared and that
                    // slot's page opens with a prompt. A new emote is recorded in the store, and
                    // the emote slot page opens.
                    WheelPanel(contextLabel = drawer.contextLabel, drawerPreview = preview?.item, equipped = preview?.equipped ?: emptyMap(), variantPicks = variantPicks, onSlotGone = { slot ->
                        onSelection(null)
                        drawer.open(DrawerPage.Slot(slot))
                        onStatus("Pick another ${slot.label}.")
                    }, onSpun = { related ->
                        val label = if (related) "Spinning related emotes." else "Space wheel restored."
                        onStatus("$label Loaded in game.")
                    }, onNewEmote = {
                        store.mark(CosmeticType.Emote, it.id)
                        onSelection(null)
                        drawer.open(DrawerPage.Slot(CosmeticType.Emote))
                    }, heightFraction = 0.62f,
                    )
                }
                AnimatedVisibility(
                    drawer.view != WardrobeView.Wheel,
                    modifier = Modifier.fillMaxHeight(),
                    enter = fadeIn(Motion.spec(300)) + slideInHorizontally(Motion.spec(300)) { -it },
                    exit = fadeOut(Motion.spec(300)) + slideOutHorizontally(Motion.spec(300)) { -it },
                ) {
                    // Computed inside the animated content. While this pane animates out toward
                    // the wheel view, rendered is already null, so the home layout is what slides
                    // away.
                    when (val rendered = if (drawer.view != WardrobeView.Wheel) drawer.entry else null) {
                        null -> {
                            val scroll = rememberScrollState()
                            val scrollbar = rememberScrollbarAdapter(scroll)
                            val shape = RoundedCornerShape(10.dp)
                            BoxWithConstraints(
                                Modifier.fillMaxSize().clip(shape)
                                    .border(1.dp, Color(0x22FFFFFF), shape)
                                    .background(BG),
                            ) {
                                // The rail takes 34 percent and the item grid 66 percent of the
                                // pane width.
                                val railWidth = maxWidth * 0.34f
                                val drawerWidth = maxWidth * 0.66f
                                Column(Modifier.width(railWidth).fillMaxHeight()) {
                                    // Keyed on the page, so the rail search text resets to empty
                                    // whenever the drawer page changes.
                                    val listSearch = remember(drawer.page) { mutableStateOf("") }
                                    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 12.dp)) {
                                        Text("Cosmetics", color = FG, fontSize = 16, weight = 700)
                                        Spacer(Modifier.weight(1f))
                                        if (online) Box(
                                            Modifier.height(21.dp).clip(RoundedCornerShape(5.dp))
                                                .background(Color(0x20FFFFFF))
                                                .clickable { WasupModalController.show() }
                                                .padding(horizontal = 7.dp, vertical = 3.dp),
                                        ) {
                                            PolyIcon(Icons.AutoAwesome, FG_DIM, 10.dp, weight = 600)
                                            Spacer(Modifier.width(5.dp))
                                            Text("New", color = FG_DIM, fontSize = 10, weight = 700)
                                        }
                                    }
                                    // Each rail key can have its own search prompt. Keys without
                                    // one use the generic prompt.
                                    LobbySearch(
                                        prompt = SEARCH_PROMPTS[drawer.railKey] ?: "Search everything",
                                        query = listSearch.value, onQuery = { listSearch.value = it },
                                        enabled = online,
                                    )
                                    Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 8.dp).padding(end = 8.dp)) {
                                        groupList()
                                        Spacer(Modifier.height(16.dp))
                                        Row(Modifier.padding(start = 4.dp, bottom = 6.dp, end = 6.dp)) {
                                            Text("Collection", color = FG_DIM, fontSize = 10, weight = 700, modifier = Modifier.weight(1f))
                                            Text("Your library", color = FG_DIM.copy(alpha = 0.28f), fontSize = 10)
                                        }
                                        // Choosing an item in the collection goes through
                                        // drawer.selectItem, the same path as a card click.
                                        // selected = null means no entry is highlighted here.
                                        CollectionList(online, items, drawer::selectItem, selected = null)
                                    }
                                    // The note explaining Mojang capes is hidden entirely when the
                                    // Mojang cape service is disabled.
                                    if (!MojangCapeService.isDisabled) Box(
                                        Modifier.fillMaxWidth().background(Color(0xFF111111))
                                            .padding(horizontal = 14.dp, vertical = 11.dp),
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            AsyncPainterImage(
                                                MOJANG_RAIL_ICON, "Mojang", Modifier.size(16.dp),
                                                tint = Color(0xFF888888),
                                            )
                                            Spacer(Modifier.width(9.dp))
                                            Column(Modifier.weight(1f)) {
                                                Text("Mojang cape", color = FG_DIM, fontSize = 11, weight = 700)
                                                Text(
                                                    "Your account's own capes, set via Minecraft directly.",
                                                    color = FG_DIM.copy(alpha = 0.66f), fontSize = 10,
                                                )
                                            }
                                        }
                                    }
                                }
                                // Draws a 1-pixel vertical line along the left edge, separating
                                // the grid from the rail.
                                Box(Modifier.width(drawerWidth).fillMaxHeight().drawBehind {
                                    drawLine(BORDER, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1f)
                                }) {
                                    // Uses the same scroll state as the rail column above, so both
                                    // share one scroll position.
                                    if (showItemSelection) Box(
                                        Modifier.fillMaxSize().verticalScroll(scroll)
                                            .padding(start = 14.dp, end = 30.dp, top = 14.dp, bottom = 14.dp),
                                        contentAlignment = Alignment.TopCenter,
                                    ) {
                                        // The empty message checks offline first, then an active
                                        // search, and otherwise shows the generic message.
                                        if (drawer.listingItems.isEmpty()) {
                                            Text(
                                                when {
                                                    !online -> "Cosmetics load when you're signed in."
                                                    CosmeticSearch.query.isNotEmpty() -> "Nothing found. Try another search."
                                                    else -> "Nothing here yet."
                                                },
                                                color = FG_DIM, fontSize = 10, modifier = Modifier.padding(top = 56.dp),
                                            )
                                        } else CardBodyEntrance(
                                            cacheKey = drawer.page, resolution = drawer.transition.resolution,
                                        ) {
                                            FlowRow(
                                                horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
                                                verticalArrangement = Arrangement.spacedBy(CARD_GAP),
                                            ) {
                                                // The index sets the reveal delay, so cards appear
                                                // one after another. TimedCardEntrance is keyed per
                                                // entry so each card keeps its own entrance state.
                                                drawer.listingItems.forEachIndexed { index, entry ->
                                                    TimedCardEntrance(entry.key) {
                                                        ItemCard(
                                                            entry.card, onClick = { handleClick(entry.card) },
                                                            onHover = onHover,
                                                            revealDelayMs = Motion.listItemDelayMs(index),
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        HoverScrollbar(scroll, scrollbar)
                                    }
                                    // Shown over the grid area whenever showItemSelection is true,
                                    // sliding in from the right by its full width.
                                    AnimatedVisibility(
                                        showItemSelection, Modifier.fillMaxSize(),
                                        enter = fadeIn(Motion.spec(260)) + slideInHorizontally(Motion.spec(320)) { it },
                                    ) {
                                        HomeBanner()
                                    }
                                }
                            }
                        }
                        else -> CardEntrance(key = rendered, modifier = Modifier.fillMaxSize()) {
                            Box(Modifier.fillMaxSize()) {
                                Column(Modifier.fillMaxSize().padding(bottom = 10.dp)) {
                                    val scroll = rememberScrollState()
                                    val scrollbar = rememberScrollbarAdapter(scroll)
                                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                                        // Wrapping is turned on when the available width is less
                                        // than the raw grid width needed for the current item
                                        // count.
                                        val drawerWrap = maxWidth < rawGridWidth(items.size)
                                        Box(Modifier.matchParentSize().verticalScroll(scroll), contentAlignment = Alignment.TopCenter) {
                                            // The panel gets the current page and origin and
                                            // reports back only through callbacks. Confirming goes
                                            // through confirmEntry, navigation through
                                            // drawer.open, and history changes through
                                            // onSelection.
                                            PanelContent(
                                                origin = rendered.origin, items = items, page = drawer.page, refreshKey = refreshKey, wrap = drawerWrap,
                                                variantPicks = variantPicks, onStatus = onStatus, confirmEntry = confirmEntry,
                                                store = store, ownedIds = ownedIds, consentCard = consentCard, hoveredKey = hovered?.key, onHover = onHover,
                                                onConsent = onConsent, onOpen = drawer::open, onMarketplace = onMarketplace,
                                                auraColor = Color.Unspecified, history = historyKey, onHistory = { onSelection(it) },
                                                activeCapeId = activeCapeId,
                                                animSalt = 0 + drawer.transition.resolution,
                                            )
                                        }
                                        HoverScrollbar(scroll, scrollbar)
                                    }
                                }

                                // Inside a panel, this button only steps the drawer back. It never
                                // leaves the wardrobe, unlike the button in the left column.
                                FloatingBackButton(Modifier.align(Alignment.TopStart).padding(top = 4.dp, end = 4.dp)) { drawer.back() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One rail row. GroupList compares group with drawer.railKey to highlight it and passes it back on
 * selection. alwaysShow is false unless given.
 */
private data class TypeGroup(val group: CosmeticGroupKey, val label: String, val icon: PolySvgIcon, val alwaysShow: Boolean = false)
