/*
 * Builds the lobby's wardrobe page and holds the layout constants it uses. The frame helpers turn
 * fixed dp insets into fractions of the measured screen: the west edge clears the rail, the east
 * edge clears the drawer, and the top and bottom come from fixed page offsets. WardrobePage reads
 * the remembered online consent, passes it to WardrobeContent, and sets it to true once consent is
 * accepted.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.joml.Vector3f
import org.melmevik.compose.host.controller.controllerPan
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.Badge
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.focusableOnController
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewLights
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES
import org.melmevik.polyplus.client.gui.wardrobe.CapesPage
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.TryInfo
import org.melmevik.polyplus.client.gui.wardrobe.TryOnBar
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.addEmoteToWheel
import org.melmevik.polyplus.client.gui.wardrobe.coloursSaving
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.rememberEmotePreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberOutfitPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberPreviewBonuses
import org.melmevik.polyplus.client.gui.wardrobe.rememberSelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSkinPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberTryInfo
import org.melmevik.polyplus.client.gui.wardrobe.rememberTryOn
import org.melmevik.polyplus.client.gui.wardrobe.selectAuraColor
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform

// Yaw of the "facing the camera" pose.
private const val FACING_CAMERA = 180f

// Yaw of the default front view.
private const val FRONT_YAW = 164f

/**
 * FRONT_YAW minus BACK_YAW is 164 minus -15, which is 179 degrees.
 */
private const val BACK_YAW = -15f

// Drag-rotate sensitivity, degrees of yaw per dragged pixel.
private const val DRAG_DEGREES = 0.5f

/**
 * This is a quarter of DRAG_DEGREES, since 0.125 is 0.5 divided by 4.
 */
private const val PAN_DEGREES = 0.125f

// How long a status line stays on screen before it clears.
private const val STATUS_VISIBLE_MS = 4_000L

private const val TRY_BAR_REACH_MS = 600L

private const val FALLBACK_MODEL_SCALE = 0.36f

private const val FALLBACK_ANCHOR = 0.53f

private const val FALLBACK_FEET = 0.86f

// The skin fallback model's lean, degrees.
private const val FALLBACK_TILT = 8f

private const val FALLBACK_TEXTURE_LIMIT = 2048

// Size of the drop shadow at the model's feet.
private const val SHADOW_WIDTH = 0.34f

private const val SHADOW_HEIGHT = 0.05f

private val TryBarWidth = 360.dp

private val FrameTop = 76.dp

/**
 * This is the west-side mirror of frameEnd, with the rail in place of the drawer.
 */
private val FrameStart: Dp = LobbyLayout.margin + RailWidth + LobbyLayout.gap

/**
 * With a 1000 dp screen and this width, the frame's right fraction is 1 minus (margin + 560 + gap)
 * / 1000.
 */
private val CapesDrawerWidth = 560.dp

/**
 * This is a fraction of the width, not a dp size: 0.4 of a 1200 dp screen is 480 dp, which is less
 * than CapesDrawerWidth.
 */
private const val MAX_DRAWER_SHARE = 0.4f

/**
 * Both bottoms are pageBottom, so the frame and the drawer end on the same line.
 */
private val FrameBottom = LobbyLayout.pageBottom

private val DrawerBottom = LobbyLayout.pageBottom

private val OutfitRowHeight = 46.dp

private val LoadingHeight = 220.dp

/**
 * normalize() scales each direction to unit length, whatever its starting magnitude.
 */
private val FALLBACK_LIGHTS = PreviewLights(
    d0 = Vector3f(0.45f, -0.85f, 1f).normalize(),
    d1 = Vector3f(-0.8f, -0.2f, 0.2f).normalize(),
)

// Inset of the frame's east end: the margin, the drawer and the gap before it.
private fun frameEnd(drawerWidth: Dp): Dp = LobbyLayout.margin + drawerWidth + LobbyLayout.gap

// The wardrobe frame as fractions of the measured screen: its west end sits
// past the rail, its east end clears the drawer, vertically it fills the page.
private fun wardrobeFrame(width: Dp, height: Dp, drawerWidth: Dp): LobbyWardrobe.Frame =
    LobbyWardrobe.Frame(
        left = FrameStart / width,
        top = FrameTop / height,
        right = 1f - frameEnd(drawerWidth) / width,
        bottom = 1f - FrameBottom / height,
    )

// Dark tint laid over the frame's left and right edges.
private val SideScrim = Color(0xFF0B1013)

// Left/right dimming only, transparent across the middle.
private fun sideScrim(): Brush = Brush.horizontalGradient(
    *arrayOf(
        0f to SideScrim.copy(alpha = 0.62f),
        0.3f to Color.Transparent,
        0.7f to Color.Transparent,
        1f to SideScrim.copy(alpha = 0.62f),
    ),
)

/** Wardrobe page of the lobby menu — glue over [WardrobeContent]. */
@Composable
fun WardrobePage(onBack: () -> Unit, onMarketplace: () -> Unit) {
    // Assigning consent writes through the remembered state, so accepting recomposes the page with
    // online set to true.
    var consent by rememberOnlineConsent()
    WardrobeContent(
        online = consent,
        onBack = onBack,
        onMarketplace = onMarketplace,
        onAccepted = { consent = true },
    )
}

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
            onHover = { hovered = it; hoverLeft = it == null },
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

// Readers and writers for the remembered state cells of the wardrobe page and its content.
private fun readConsent(consentDelegate: MutableState<Boolean>) = consentDelegate.value

private fun writeConsent(consentDelegate: MutableState<Boolean>, value: Boolean) { consentDelegate.value = value }

/**
 * Returns the Dp's underlying Float rather than the Dp itself, so 200.dp reads as 200f.
 */
private fun readDrawerWidth(drawerWidthDelegate: State<Dp>) = drawerWidthDelegate.value.value

/**
 * The refresh key is a plain counter held in a MutableIntState, so it is read and written through
 * intValue.
 */
private fun readRefreshKey(refreshKeyDelegate: MutableIntState) = refreshKeyDelegate.intValue

private fun writeRefreshKey(refreshKeyDelegate: MutableIntState, value: Int) { refreshKeyDelegate.intValue = value }

private fun readStatus(statusDelegate: MutableState<String>) = statusDelegate.value

private fun writeStatus(statusDelegate: MutableState<String>, value: String) { statusDelegate.value = value }

private fun readLoadState(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>) = loadStateDelegate.value

private fun writeLoadState(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>, value: CosmeticLoadProgress.Snapshot) { loadStateDelegate.value = value }

private fun readSelected(selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>) = selectedDelegate.value

private fun writeSelected(selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>, value: Pair<CosmeticType, CosmeticGroupKey>?) { selectedDelegate.value = value }

private fun readSelectedCape(selectedCapeDelegate: MutableState<MojangCape?>) = selectedCapeDelegate.value

private fun writeSelectedCape(selectedCapeDelegate: MutableState<MojangCape?>, value: MojangCape?) { selectedCapeDelegate.value = value }

private fun readHovered(hoveredDelegate: MutableState<PickerEntry?>) = hoveredDelegate.value

private fun writeHovered(hoveredDelegate: MutableState<PickerEntry?>, value: PickerEntry?) { hoveredDelegate.value = value }

private fun readHoverLeft(hoverLeftDelegate: MutableState<Boolean>) = hoverLeftDelegate.value

private fun writeHoverLeft(hoverLeftDelegate: MutableState<Boolean>, value: Boolean) { hoverLeftDelegate.value = value }

private fun readOverTryBar(overTryBarDelegate: State<Boolean>) = overTryBarDelegate.value

private fun readSelection(selectionDelegate: MutableState<WardrobeSelection?>) = selectionDelegate.value

private fun writeSelection(selectionDelegate: MutableState<WardrobeSelection?>, value: WardrobeSelection?) { selectionDelegate.value = value }

private fun readWheelSlot(wheelSlotDelegate: MutableState<Int?>) = wheelSlotDelegate.value

private fun writeWheelSlot(wheelSlotDelegate: MutableState<Int?>, value: Int?) { wheelSlotDelegate.value = value }

/**
 * The history key is another integer counter, read and written through intValue in the same way as
 * the refresh key.
 */
private fun readHistoryKey(historyKeyDelegate: MutableIntState) = historyKeyDelegate.intValue

private fun writeHistoryKey(historyKeyDelegate: MutableIntState, value: Int) { historyKeyDelegate.intValue = value }

private fun readConsentCard(consentCardDelegate: MutableState<Boolean>) = consentCardDelegate.value

private fun writeConsentCard(consentCardDelegate: MutableState<Boolean>, value: Boolean) { consentCardDelegate.value = value }

private fun readAuraColor(auraColorDelegate: MutableState<Int?>) = auraColorDelegate.value

private fun writeAuraColor(auraColorDelegate: MutableState<Int?>, value: Int?) { auraColorDelegate.value = value }

private fun readLiveScene(liveSceneDelegate: MutableState<Boolean>) = liveSceneDelegate.value

private fun writeLiveScene(liveSceneDelegate: MutableState<Boolean>, value: Boolean) { liveSceneDelegate.value = value }

// Bumps the refresh key and shows the completion message.
private fun wardrobeContentCompleted(refreshKeyDelegate: MutableIntState, statusDelegate: MutableState<String>, message: String) {
    // Incrementing rather than assigning makes every completion a new value, for example 3
    // becoming 4, so state keyed on the refresh key changes even when completions repeat. The
    // status then shows the message handed to the callback.
    writeRefreshKey(refreshKeyDelegate, readRefreshKey(refreshKeyDelegate) + 1); writeStatus(statusDelegate, message)
}

/**
 * Marks the clicked item as selected first, then branches on the variant resolved from
 * variantPicks. If the item is equipped with that same variant, it is unequipped. If no variant is
 * resolved, only the status changes. Otherwise the resolved variant is equipped. For example, with
 * variant 2 equipped, resolving 2 unequips the item, while resolving 5 equips 5.
 */
private fun wardrobeContentToggle(
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    statusDelegate: MutableState<String>,
    refreshKeyDelegate: MutableIntState,
    item: CosmeticUiItem,
) {
    writeSelected(selectedDelegate, item.type to item.key)
    // The variant may be null, and the branches below cover that case.
    val variant = item.selectedVariantId(variantPicks)
    if (item.equipped && variant == item.equippedVariantId) {
        // Already wearing this variant: clear the selection and unequip it.
        writeSelected(selectedDelegate, null)
        writeStatus(statusDelegate, "Unequipping ${item.name}...")
        // The callback replaces the pending "Unequipping" text when the request reports back.
        unequip(item, variant) { message -> wardrobeContentCompleted(refreshKeyDelegate, statusDelegate, message) }
    } else if (variant == null) {
        // No request is sent here, and the selection written above stays set.
        writeStatus(statusDelegate, "${item.name} has no variant to equip.")
    } else {
        writeStatus(statusDelegate, "Equipping ${item.name}...")
        equip(item, variant) { message -> wardrobeContentCompleted(refreshKeyDelegate, statusDelegate, message) }
    }
}

/**
 * Stores variantId under the item's group key and selects the item, so a later toggle equips this
 * pick. A repeated pick for the same group overwrites the earlier one.
 */
private fun wardrobeContentPickVariant(
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    statusDelegate: MutableState<String>,
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    item: CosmeticUiItem,
    variantId: Int,
) {
    // While colours are saving, the pick is refused and the previous entry in variantPicks is left
    // unchanged.
    if (coloursSaving(item)) {
        writeStatus(statusDelegate, "Your colors are still saving. Try again in a moment.")
    } else {
        variantPicks[item.key] = variantId
        writeSelected(selectedDelegate, item.type to item.key)
    }
}

/**
 * Resets every pick-related cell to its empty value: null for the selection, cape, hovered entry,
 * wardrobe selection and wheel slot, and false for hover-left. variantPicks is not touched, so
 * chosen variants survive a clear.
 */
private fun wardrobeContentClearPicks(
    selectedDelegate: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    selectedCapeDelegate: MutableState<MojangCape?>,
    hoveredDelegate: MutableState<PickerEntry?>,
    hoverLeftDelegate: MutableState<Boolean>,
    selectionDelegate: MutableState<WardrobeSelection?>,
    wheelSlotDelegate: MutableState<Int?>,
) {
    writeSelected(selectedDelegate, null); writeSelectedCape(selectedCapeDelegate, null)
    writeHovered(hoveredDelegate, null); writeHoverLeft(hoverLeftDelegate, false)
    writeSelection(selectionDelegate, null)
    writeWheelSlot(wheelSlotDelegate, null)
}

/**
 * Opens the drawer on the Slot page for the given cosmetic type.
 */
private fun wardrobeContentOpenSlot(drawer: DrawerState, type: CosmeticType) {
    drawer.open(DrawerPage.Slot(type))
}

/**
 * The snapshot is read after refreshCosmetics returns, and it replaces the stored snapshot so that
 * the page's load view redraws from it.
 */
private fun wardrobeContentRetryLoad(loadStateDelegate: MutableState<CosmeticLoadProgress.Snapshot>) {
    // Refetch the cosmetics and take a fresh load snapshot.
    PolyPlusClient.refreshCosmetics(); writeLoadState(loadStateDelegate, CosmeticLoadProgress.snapshot())
}

// Excerpt: part of the MenuWardrobePage file. This part holds the wardrobe page's
// panel, loading screen and the small click and change handlers. Members used here and declared elsewhere:
//   private val LoadingHeight: Dp
//   private fun setStatus(status: MutableState<String>, s: String)
//   private fun loadStateValue(loadState: MutableState<CosmeticLoadProgress.Snapshot>): CosmeticLoadProgress.Snapshot
//   private fun setSelected(selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>, pair: Pair<CosmeticType, CosmeticGroupKey>?)
//   private fun setSelectedCape(selectedCape: MutableState<MojangCape?>, cape: MojangCape?)
//   private fun setSelection(selection: MutableState<WardrobeSelection>, value: WardrobeSelection)
//   private fun setWheelSlot(wheelSlot: MutableState<Int?>, slot: Int?)
//   private fun retryCosmeticsLoad(loadState: MutableState<CosmeticLoadProgress.Snapshot>)
//   by name only: pickVariant

@Composable
private fun wardrobeBundlePanel(items: List<CosmeticUiItem>, onMarketplace: () -> Unit) =
    SeasonalBundlePanel(
        items,
        onMarketplace,
        Modifier.fillMaxWidth()
    )

/**
 * The box is sized to LoadingHeight and anchors its content at the top-left.
 */
@Composable
private fun wardrobeLoadingScreen(loadState: MutableState<CosmeticLoadProgress.Snapshot>) =
    Box(
        Modifier.fillMaxWidth().height(LoadingHeight),
        Alignment.TopStart
    ) {
        val loadValue = loadStateValue(loadState)
        // remember keeps one retry lambda across recompositions, so CosmeticsLoadingScreen gets a
        // stable callback. That lambda holds the loadState it captured when first composed.
        CosmeticsLoadingScreen(
            loadValue,
            remember {
                { retryCosmeticsLoad(loadState) }
            }
        )
    }

/**
 * The expression returns whatever setSelected returns, because also hands back its receiver
 * unchanged. For example, clicking an item of some type T with key K stores T to K in selected,
 * then clears the cape.
 */
private fun onItemClick(
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    selectedCape: MutableState<MojangCape?>,
    item: CosmeticUiItem,
) = setSelected(selected, item.type to item.key)
    .also {
        // The cape is cleared only after the cosmetic is set, so cape and cosmetic never stay
        // selected together.
        setSelectedCape(
            selectedCape,
            null
        )
    }

private fun onVariantPick(
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    key: CosmeticGroupKey,
    variantId: Int,
) {
    // If no item has this key, the pick is silently dropped. If several share it, only the first
    // in list order is used.
    items.firstOrNull { it.key == key }?.let {
        pickVariant(
            variantPicks,
            status,
            selected,
            it,
            variantId
        )
    }
}

/**
 * This mirrors onItemClick: the cape is stored and the cosmetic selection is nulled.
 */
private fun onCapeClick(
    selectedCape: MutableState<MojangCape?>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    cape: MojangCape,
) = setSelectedCape(selectedCape, cape)
    .also {
        setSelected(
            selected,
            null
        )
    }

private fun onStatusChange(status: MutableState<String>, it: String) = setStatus(status, it)

private fun onSelectionChange(selection: MutableState<WardrobeSelection>, it: WardrobeSelection) = setSelection(selection, it)

private fun onWheelSlotChange(wheelSlot: MutableState<Int?>, it: Int?) = setWheelSlot(wheelSlot, it)

/**
 * Search text is written into the same status state as status messages, so each overwrites the
 * other.
 */
private fun onSearchChange(status: MutableState<String>, it: String) = setStatus(status, it)

// Draws the wardrobe drawer content for the current page: the home page, a cosmetic slot, or the library.
@Composable
private fun drawerPageContent(
    page: DrawerPage,
    view: WardrobeView,
    items: List<CosmeticUiItem>,
    store: WardrobeStoreData,
    ownedIds: Set<CosmeticGroupKey>,
    groups: List<CosmeticGroup>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    drawer: DrawerState,
    online: Boolean,
    selectedItem: CosmeticUiItem,
    statusState: MutableState<String>,
    hoveredState: MutableState<CosmeticUiItem?>,
    hoverLeftState: MutableState<Boolean>,
    wheelSlotState: MutableState<Int?>,
    selectedCapeState: MutableState<MojangCape?>,
    selectedState: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    refreshKeyState: MutableIntState,
    historyKeyState: MutableIntState,
    consentCardState: MutableState<Boolean>,
    loadStateState: MutableState<LoadState>,
    selectionState: MutableState<WardrobeSelection?>,
    auraColorState: MutableState<Color?>,
    onMarketplace: () -> Unit,
    onAccepted: () -> Unit,
) {
    when (page) {
        DrawerPage.Home -> {
            val homeHeader: @Composable () -> Unit = { homeHeaderContent(online, onAccepted, statusState, consentCardState) }
            val marketplaceContent: @Composable () -> Unit = { homeMarketplaceContent(items, onMarketplace) }
            val loadingContent: @Composable () -> Unit = { homeLoadingContent(loadStateState) }
            // Offline gives no extra section (null). Online, the marketplace shows only once the
            // load state reports ready, otherwise the loading content is shown instead.
            val homeExtra: (@Composable () -> Unit)? = if (!online) null else if (loadStateState.value.ready) marketplaceContent else loadingContent
            DrawerHomePage(drawer, homeHeader, homeExtra, online)
        }
        is DrawerPage.Slot -> if (page.type == CosmeticType.Cape) {
            // A chosen Mojang cape takes priority over an owned cosmetic selection. With neither
            // set, selection is null and CapesPage gets no current pick.
            val cape = selectedCapeState.value
            val selection = if (cape != null) {
                WardrobeSelection.Mojang(cape.id)
            } else {
                selectedState.value?.let { (type, key) -> WardrobeSelection.Owned(key, type) }
            }
            val modifier = Modifier
                .fillMaxSize()
                .padding(start = CustomizeKit.inset, end = 0.dp, bottom = CustomizeKit.inset)
            // Remembered without keys, so the same picker instance lives as long as this branch
            // stays composed. It holds the state containers, not snapshots of their values.
            val pickCape = remember {
                CapePickerFunction(variantPicks, selectedState, statusState, refreshKeyState)
            }
            val selectItem = remember {
                { item: CosmeticUiItem ->
                    selectCosmetic(selectedState, selectedCapeState, item)
                }
            }
            // Keyed on items because the lambda captures the plain list. Without the key it would
            // keep searching a stale list after the items change.
            val onVariantPick = remember(items) {
                { key: CosmeticGroupKey, variant: Int? ->
                    applyVariantPick(items, variantPicks, statusState, selectedState, key, variant)
                }
            }
            val onCapeSelect = remember {
                { selected: MojangCape ->
                    chooseCape(selectedCapeState, selectedState, selected)
                }
            }
            val onStatusChange = remember {
                { text: String ->
                    updateStatus(statusState, text)
                }
            }
            CapesPage(
                items, online, selection, variantPicks, statusState.value, modifier,
                onAccepted, pickCape, selectItem, onVariantPick, onCapeSelect, onStatusChange,
            )
        } else {
            // Any slot other than Cape uses the generic slot page, with the picker and the
            // worn-items list both filtered by this slot's type.
            DrawerSlotPage(
                pickerModel(
                    view, items, variantPicks, drawer, onMarketplace, selectedItem, hoveredState,
                    hoverLeftState, wheelSlotState, statusState, selectedState, refreshKeyState,
                    online, auraColorState, page.type,
                ),
                wearing(groups, selectedState, statusState, refreshKeyState, page.type),
            )
        }
        is DrawerPage.Library -> {
            // The library uses the view stored in its own page value. The outer view parameter
            // only reaches pickerModel.
            val libraryView = page.view
            val selection = selectionState.value
            val wheelSlot = wheelSlotState.value
            // The model is always built for the Emote type, but it is only used when the library
            // is shown as the wheel.
            val model = pickerModel(
                view, items, variantPicks, drawer, onMarketplace, selectedItem, hoveredState,
                hoverLeftState, wheelSlotState, statusState, selectedState, refreshKeyState,
                online, auraColorState, CosmeticType.Emote,
            )
            val libraryModel = if (libraryView == WardrobeView.Wheel) model else null
            // Reading intValue during composition subscribes this composable. Bumping either key
            // therefore recomposes here and passes the new number to LibraryPage, which can use it
            // to reload.
            val refreshKey = refreshKeyState.intValue
            val historyKey = historyKeyState.intValue
            val onSelectionChange = remember {
                { sel: WardrobeSelection? ->
                    setSelection(selectionState, sel)
                }
            }
            val onWheelSlotChange = remember {
                { index: Int? ->
                    setWheelSlot(wheelSlotState, index)
                }
            }
            val onStatusMessage = remember {
                { text: String ->
                    setStatusMessage(statusState, text)
                }
            }
            // DrawerActions bundles the three remembered callbacks, so LibraryPage sees the same
            // callback instances on every recomposition.
            LibraryPage(
                libraryView, selection, wheelSlot, libraryModel, store, ownedIds, refreshKey, historyKey,
                DrawerActions(onSelectionChange, onWheelSlotChange, onStatusMessage),
            )
        }
    }
}

/**
 * Children are emitted in drawing order, so later ones paint over earlier ones: the scrim is at
 * the bottom, then the frame, rail, drawer and try-on bar. Reordering them changes what covers
 * what.
 */
@Composable
private fun BoxWithConstraintsScope.wardrobeContentBody(
    drawer: DrawerState,
    rotation: PreviewRotation,
    selectionPreview: SelectionPreview?,
    tryOn: PreviewTryOn,
    groups: List<EquippedGroup>,
    online: Boolean,
    onBack: () -> Unit,
    shownTryInfo: TryInfo,
    liveScene: MutableState<Boolean>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    status: MutableState<String?>,
    pickerType: CosmeticType?,
    tryBarHover: MutableInteractionSource,
    onRefresh: () -> Unit,
    drawerContent: @Composable (DrawerPage) -> Unit,
) {
    val drawerWidth = CustomizeKit.panelWidth
    val gap = LobbyLayout.gap
    val widthPx = maxWidth; val heightPx = maxHeight
    // The capes drawer is wider, capped at 40% of the screen but never narrower than a normal panel.
    val targetPx = if (drawer.slotType == CosmeticType.Cape) {
        // coerceAtLeast runs last, so the panel width wins over the 40% cap. On a 1000dp-wide
        // screen the cap is 400dp; if the panel width were larger than that, the drawer would
        // still use the panel width.
        CapesDrawerWidth.coerceAtMost(maxWidth * 0.4f).coerceAtLeast(drawerWidth)
    } else {
        drawerWidth
    }
    // The animated value, not targetPx, sets both the drawer width and the frame end padding, so
    // the two move together.
    val drawerWidthState = Motion.animateDpAsState(targetPx)
    // Keyed on size and target width, so the scene layout receives the final target once per
    // change rather than every animation frame.
    LaunchedEffect(widthPx, heightPx, targetPx) {
        WardrobeSceneLayout.update(widthPx, heightPx, targetPx)
    }
    // Scrim behind the rail and drawer panels.
    Box(
        Modifier.fillMaxSize().background(sideScrim())
    )
    val frame = Modifier.padding(start = FrameStart, top = FrameTop, end = frameEnd(drawerWidthState.value), bottom = FrameBottom).fillMaxSize()
    if (liveScene.value) {
        // Live scene: this box only handles drag and controller rotation.
        Box(frame.pointerInput(rotation) { detectDragGestures { _, delta -> rotation.drag(delta) } }.controllerPan { delta ->
            rotation.drag(delta)
        }.focusableOnController())
    } else {
        // Fallback backdrop: a vertical gradient that darkens toward the bottom, plus two faint
        // circles, one at a fixed point and one at 58% of the canvas width.
        Canvas(frame) { val fill = Color(0xFF111118.toInt()); drawRect(Brush.verticalGradient(0f to fill.copy(alpha = 0.28f), 1f to fill.copy(alpha = 0.72f))); drawCircle(Color(0xFFFF275A.toInt()).copy(alpha = 0.08f), radius = 230f, center = Offset(260f, 170f)); drawCircle(Color(0xFF28E8FF.toInt()).copy(alpha = 0.08f), radius = 210f, center = Offset(size.width * 0.58f, 145f)) }
        // With no selection preview, the local live player is shown.
        val previewSource = selectionPreview?.source ?: PlayerPreviewSource.LocalLive
        PlayerPreview(frame, previewSource, paperdoll = false, anchorX = 0.36f, anchorY = 0.53f, scale = 164f, autoRotate = true, rotation = rotation, showShadow = false, resolution = 2048, cornerRadius = 8f, lights = FALLBACK_LIGHTS, tryOn = tryOn)
    }
    val resources = loadState.value
    // When offline, the rail title is always Capes. Online, it reads Equipped once resources are
    // ready; otherwise it shows the failure text if there is one, and the load label if not.
    val railTitle = when { !online -> "Capes"; resources.ready -> "Equipped"; else -> resources.failure ?: resources.label }
    // The rail receives the current drawer slot type and drawer::open, which lets it open the
    // drawer itself.
    EquippedRail(
        groups, railTitle, drawer.slotType, onBack,
        onRefresh, drawer::open,
        Modifier.padding(start = LobbyLayout.margin, top = LobbyLayout.top, bottom = FrameBottom).width(RailWidth).fillMaxHeight(),
    )
    WardrobeDrawer(
        state = drawer,
        modifier = Modifier.align(Alignment.TopEnd).padding(top = LobbyLayout.top, end = LobbyLayout.margin, bottom = DrawerBottom).width(drawerWidthState.value).fillMaxHeight(),
    ) { page ->
        drawerContent(page)
    }
    // The status is only shown while no picker is open.
    val shownStatus = status.value?.takeIf { pickerType == null }
    // This area is composed only when there is a visible status or the try info has actions; with
    // neither, nothing is added.
    if (shownStatus != null || shownTryInfo.actions.isNotEmpty()) {
        // Try-on bar and status, bottom-centered in the preview area.
        Box(
            Modifier
                .padding(start = FrameStart, end = frameEnd(drawerWidthState.value), bottom = FrameBottom + gap)
                .fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                // TryOnBar is composed even when only the status brought this block in. Hovering
                // over it is reported to the caller through tryBarHover.
                TryOnBar(info = shownTryInfo, tryOn = tryOn, modifier = Modifier.widthIn(max = TryBarWidth).hoverable(tryBarHover))
                if (shownStatus != null) {
                    Badge(
                        text = shownStatus,
                        compact = true,
                    )
                }
            }
        }
    }
}

/** Resolves the variant id currently picked for [it]. */
private fun variantIdFor(variantPicks: SnapshotStateMap<String, Int>, it: CosmeticUiItem): Int? =
    selectedVariantId(it, variantPicks)

/** Tracks which picker entry is hovered and whether the pointer has left it. */
private fun onPickerHover(
    hovered: MutableState<PickerEntry?>,
    hoverLeft: MutableState<Boolean>,
    entry: PickerEntry,
    over: Boolean,
) {
    if (over) {
        hovered.value = entry
        hoverLeft.value = false
    } else if (hovered.value?.key == entry.key) {
        // Only the entry currently held as hovered is marked as left, so a late exit from an older
        // tile does not cancel a newer hover.
        hoverLeft.value = true
    }
}

/** Tile pick → select (details panel), or add to the open Emotes Wheel. */
private fun onPickerPick(
    wheelPicking: Boolean,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    entry: PickerEntry,
) {
    val item = entry.item
    if (wheelPicking && item != null) {
        addEmoteToWheel(item, wheelSlot.value) { status.value = it }
        // Resets the target slot once the emote has been handed to addEmoteToWheel.
        wheelSlot.value = null
    } else {
        // An entry with no item sets the selection to null.
        selected.value = item?.let { it.type to it.key }
    }
}

/** Hovering a swatch — preview the aura colour in-world. */
private fun onAuraPreview(auraColor: MutableState<Int?>, color: Int) {
    auraColor.value = color
    CosmeticCatalog.previewParticleColor(ClientPlatform.localPlayerUuid(), color)
}

/** Clicking a swatch — persist the aura colour. */
private fun onAuraPick(status: MutableState<String>, auraColor: MutableState<Int?>, color: Int?) {
    // auraColor changes only when selectAuraColor returns true; a null colour is passed on as
    // given.
    if (selectAuraColor(color) { status.value = it }) auraColor.value = color
}

/** Shows a status message reported by the picker. */
private fun onPickerStatus(status: MutableState<String>, it: String) {
    status.value = it
}

private fun railSlots(it: RailGroup): Iterable<*> = it.slots

/** Unequips the cosmetic, clears the selection and refreshes the Wearing tab. */
private fun onUnequip(
    item: CosmeticUiItem,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
) {
    selected.value = null
    status.value = "Unequipping ${item.name}..."
    unequip(item, item.equippedVariantId) {
        // Runs in the callback given to unequip, where the refresh key is bumped and the status is
        // cleared.
        refreshKey.intValue++
        status.value = ""
    }
}

