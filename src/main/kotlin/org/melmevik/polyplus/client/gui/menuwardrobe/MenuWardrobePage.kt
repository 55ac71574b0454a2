/*
 * Builds the wardrobe page, where the player previews, equips and removes cosmetics and their
 * Minecraft capes, beside a rail of worn slots and a drawer of pickers and libraries.
 * WardrobeContent holds all page state in remembered snapshot states and runs the effects that
 * poll load progress, refresh libraries and turn the preview. It passes that state down through
 * wardrobeContentBox to DrawerContent, which builds a PickerModel for slot pages. The picker and
 * rail callbacks write back into the same states, so the next recomposition shows the new
 * selection, hover or status. Equip and unequip results go through completed or a similar
 * callback, which bumps refreshKey so items are re-read and a status line appears for four
 * seconds.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.joml.Vector3f
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.preview.PreviewLights
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.rememberOutfitPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSkinPreview
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.Pair
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import androidx.compose.foundation.layout.Box
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.gui.wardrobe.addEmoteToWheel
import org.melmevik.polyplus.client.gui.wardrobe.selectAuraColor
import org.melmevik.polyplus.client.gui.wardrobe.toggleMojangCape
import org.melmevik.polyplus.client.utils.ClientPlatform

private const val FACING_CAMERA = 180f
/**
 * Same values as the 164f and -15f literals used below for the idle and back-facing preview
 * angles.
 */
private const val FRONT_YAW = 164f
private const val BACK_YAW = -15f
private const val DRAG_DEGREES = 0.5f
private const val STATUS_VISIBLE_MS = 4000L

private const val FALLBACK_MODEL_SCALE = 0.36f
private const val FALLBACK_ANCHOR = 0.53f
private const val FALLBACK_FEET = 0.86f
private const val FALLBACK_TILT = 8f
private const val FALLBACK_TEXTURE_LIMIT = 2048

private const val SHADOW_WIDTH = 0.34f
private const val SHADOW_HEIGHT = 0.05f

/**
 * Drawn only at 62% alpha at both horizontal edges by sideScrim.
 */
private val SideScrim = Color(0xFF0B1013)

/**
 * These four insets pad the drag and fallback-preview area and are also turned into screen
 * fractions by wardrobeFrame, so both stay aligned.
 */
private val FrameTop = 76.dp
private val FrameStart = LobbyLayout.margin + RailWidth + LobbyLayout.gap
private val FrameEnd = LobbyLayout.margin + CustomizeKit.panelWidth + LobbyLayout.gap
private val FrameBottom = LobbyLayout.pageBottom
private val DrawerBottom = LobbyLayout.pageBottom
private val OutfitRowHeight = 46.dp
private val LoadingHeight = 220.dp

/**
 * Both light directions are normalized to unit length; they light the Compose PlayerPreview shown
 * when the lobby scene is not showing.
 */
private val FALLBACK_LIGHTS = PreviewLights(
    key = Vector3f(0.45f, -0.85f, 1f).normalize(),
    fill = Vector3f(-0.8f, -0.2f, 0.2f).normalize(),
)

// Preview frame as fractions of the given screen size, leaving room for the side panels.
internal fun wardrobeFrame(width: Float, height: Float): LobbyWardrobe.Frame =
    LobbyWardrobe.Frame(
        FrameStart.value / width,
        FrameTop.value / height,
        1f - FrameEnd.value / width,
        1f - FrameBottom.value / height,
    )

/**
 * Darkens the outer 30% on each side and leaves the middle 40% clear, fading linearly between.
 */
private fun sideScrim(): Brush = Brush.horizontalGradient(
    0f to SideScrim.copy(alpha = 0.62f),
    0.3f to Color.Transparent,
    0.7f to Color.Transparent,
    1f to SideScrim.copy(alpha = 0.62f),
)

/**
 * Returns null when a loaded list is non-empty, so the cape picker shows a note only while
 * loading, on failure or when none are owned.
 */
private fun capeNote(state: MojangCapeState): String? = when (state) {
    MojangCapeState.Idle, MojangCapeState.Loading -> "Loading your Minecraft capes..."
    is MojangCapeState.Unavailable -> state.reason
    is MojangCapeState.Loaded -> "You don't own any Minecraft capes.".takeIf { state.capes.isEmpty() }
}

/**
 * Accepting consent flips it to true, which makes WardrobeContent's online-keyed effect restart
 * and fetch cosmetics.
 */
@Composable
fun WardrobePage(onBack: () -> Unit, onMarketplace: () -> Unit) {
    var consent by rememberOnlineConsent()

    WardrobeContent(consent, onBack, onMarketplace, onAccepted = { consent = true })
}

/** Keeps the wardrobe page's state, runs the effects that refresh data and drive the preview, and lays out the page body. */
@Composable
private fun WardrobeContent(
    online: Boolean,
    onBack: () -> Unit,
    onMarketplace: () -> Unit,
    onAccepted: () -> Unit
) {
    // Bumped on every poll tick so dependent data is re-read.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Transient status line. null = hidden.
    val status = remember { mutableStateOf<String?>(null) }
    // Read once here and then overwritten by the poll loop and retryLoad.
    val progressSnapshot = remember { mutableStateOf(CosmeticLoadProgress.snapshot()) }
    // Remembered so drawer navigation survives recomposition; its page and view drive several
    // effects below.
    val drawer = remember { DrawerState() }
    // The click-selected cosmetic as (type, groupId).
    val selected = remember { mutableStateOf<Pair<CosmeticType, Int>?>(null) }
    // Which owned Mojang cape is picked. Kept separate from `selected` because vanilla capes aren't
    // polyplus items.
    val selectedCape = remember { mutableStateOf<MojangCape?>(null) }
    // The tile under the cursor; while set it previews instead of the selection.
    val hovered = remember { mutableStateOf<PickerEntry?>(null) }
    // The active Outfit/Skin pick. While non-null its preview overrides the item preview.
    val selection = remember { mutableStateOf<WardrobeSelection?>(null) }
    // The wheel slot the next emote pick fills; set from the library page and cleared by
    // pickerPick after use.
    val wheelSlot = remember { mutableStateOf<Int?>(null) }
    // Key for the outfit editor's undo history.
    val historyKey = remember { mutableIntStateOf(0) }
    // Whether the consent card is shown.
    val consentCard = remember { mutableStateOf(true) }
    // Starts from the catalog's stored particle colour for the local player, then follows the
    // refresh ticks and picker previews.
    val auraColor = remember {
        mutableStateOf(org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.getParticleColor(org.melmevik.polyplus.client.utils.ClientPlatform.localPlayerUuid()))
    }
    // Whether the lobby preview scene is showing, mirrored from LobbyScene.
    val sceneShowing = remember { mutableStateOf(org.melmevik.polyplus.client.lobby.LobbyScene.showing()) }
    // Loaded lazily only when the Wheel view opens with an empty store.
    val store = remember { WardrobeStoreData() }
    // Maps a cosmetic groupId to the variant the user picked; selectedVariantId reads it when
    // deciding what to equip or preview.
    val variantPicks = remember { mutableStateMapOf<Int, Int>() }
    // Starts at the idle 3/4 angle.
    val rotation = remember { org.melmevik.polyplus.client.gui.preview.PreviewRotation(164f) }

    // Pull fresh cosmetics + Mojang capes when the page opens.
    LaunchedEffect(online) {
        // Offline goes straight to the Cape slot page.
        if (online) PolyPlusClient.refreshCosmeticsIfNeeded()
        else drawer.open(DrawerPage.Slot(CosmeticType.Cape))
        // Runs online or offline, because Minecraft capes are shown even without consent.
        MojangCapeService.refreshIfNeeded()
        // Poll the load progress fast while cosmetics are still loading and slowly once ready.
        while (true) {
            // The loop runs until the effect is cancelled, which happens when the page leaves
            // composition or `online` changes.
            progressSnapshot.value = CosmeticLoadProgress.snapshot()
            sceneShowing.value = LobbyScene.showing()
            refreshKey.intValue = refreshKey.intValue + 1
            // Example: while loading online, the loop ticks every 200 ms; once ready, or offline,
            // it ticks every 1500 ms.
            kotlinx.coroutines.delay(if (progressSnapshot.value.ready || !online) 1500L else 200L)
        }
    }
    // Re-read the particle-trail colour on every refresh tick so the Particle tile's aura follows it.
    LaunchedEffect(refreshKey.intValue) {
        // Runs after each tick, since refreshKey is the effect key; picker previews can be
        // overwritten by the stored colour on the next tick.
        auraColor.value = org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.getParticleColor(org.melmevik.polyplus.client.utils.ClientPlatform.localPlayerUuid())
    }

    // Drives the library refresh effect and, via pickerType, the preview's facing and whether the
    // status badge shows.
    val view = drawer.view
    // The cosmetic category the drawer shows: a slot page, or the Wheel which assigns emotes. Also
    // decides which side the preview character turns toward.
    val pickerType = drawer.slotType ?: if (view == WardrobeView.Wheel) CosmeticType.Emote else null

    // Restarts on each view change, so each library is asked to refresh on opening, not on every
    // tick.
    LaunchedEffect(view) {
        when (view) {
            WardrobeView.Outfits -> OutfitLibrary.refreshIfNeeded(true)
            WardrobeView.Skins -> { SkinLibrary.refreshIfNeeded(); OutfitLibrary.refreshIfNeeded() }
            // The store is loaded only once per page, so it is not reloaded on later visits to the
            // Wheel.
            WardrobeView.Wheel -> { if (store.byType.isEmpty()) store.load() }
            else -> {}
        }
    }

    // Keyed on refreshKey so the list is rebuilt after every poll tick and every completed equip.
    val itemsList = rememberCosmeticItems(refreshKey.intValue)
    // Offline shows no items.
    val items = if (online) itemsList else emptyList()
    // Owned entitlement ids, re-read on every refresh tick.
    val ownedIds = remember(refreshKey.intValue) { org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.ownedIds() }

    // Mojang-owned capes; empty until loaded.
    val mojangState = MojangCapeService.state
    // Any state other than Loaded yields an empty list, so the rail and picker simply show no
    // capes.
    val mojangCapes = (mojangState as? MojangCapeState.Loaded)?.capes.orEmpty()

    // Looked up in the fresh item list each composition, so equipped flags stay current; it
    // becomes null if the item is gone or the page is offline.
    val selItem = selected.value?.let { (t, gid) ->
        items.firstOrNull { it.type == t && it.groupId == gid }
    }
    // A hovered cape entry has a null item, so hovering a cape clears the item preview and shows
    // that cape instead.
    val hov = hovered.value
    // A hovered tile (polyplus item or Mojang cape) previews instead of the click-selected item.
    val displayedItem: CosmeticUiItem? = if (hov != null) hov.item else selItem
    // Uses the per-group pick from variantPicks, so the preview matches the variant the user chose
    // before equipping.
    val variant = displayedItem?.let { org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId(it, variantPicks) }
    // Hover and click selection are resolved in the same way for capes as for items.
    val displayedCape = if (hov != null) hov.cape else selectedCape.value
    // Builds the item-or-cape preview, which is used only when no outfit or skin is staged.
    val previewRenderable = rememberSelectionPreview(displayedItem, variant, displayedCape)

    // The staged outfit/skin previews as a full body on the character.
    val stagedOutfit = (selection.value as? org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection.Outfit)?.let { sel ->
        OutfitLibrary.outfits.firstOrNull { it.id == sel.outfitId }
    }
    // Stays null when the staged skin's id is not in the current library.
    val stagedSkin = (selection.value as? org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection.Skin)?.let { sel ->
        SkinLibrary.skins.firstOrNull { it.id == sel.skinId }
    }
    // Both previews are null when nothing of their kind is staged, which lets the fallback chain
    // below fall through.
    val outfitPreview = rememberOutfitPreview(stagedOutfit)
    val skinPreview = rememberSkinPreview(stagedSkin)

    // The character preview follows a staged outfit first, then a staged skin, then the item preview.
    val selectionPreview = outfitPreview ?: skinPreview ?: previewRenderable
    // Only an Override source is published, so any other preview source leaves the lobby renderer
    // with null.
    val previewOutfit = selectionPreview?.source as? org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource.Override

    // Publish the current preview override to the lobby renderer.
    androidx.compose.runtime.SideEffect {
        // Runs after every successful composition, so the renderer always holds the latest
        // override.
        LobbyWardrobe.preview = previewOutfit
    }
    // Clears the override when the page leaves composition, so the lobby does not keep the
    // wardrobe preview.
    androidx.compose.runtime.DisposableEffect(Unit) { onDispose {
        LobbyWardrobe.preview = null
    } }

    // Changing the drawer page clears the picks.
    val page = drawer.page
    // Also runs once on first composition, when every pick is still null.
    LaunchedEffect(page) { clearPicks(selected, selectedCape, hovered, selection, wheelSlot) }

    // Back-worn types turn the character around, except Wings.
    val facesBack = pickerType in org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES && pickerType != CosmeticType.Wings
    // Mirror every yaw change to the lobby renderer.
    androidx.compose.runtime.LaunchedEffect(rotation) { snapshotFlow { rotation.yaw }.collect(WardrobeTurnCollector) }
    androidx.compose.runtime.LaunchedEffect(facesBack) {
        // Example: opening a back-worn slot such as Cape targets -15f; leaving it targets 164f.
        val target = if (facesBack) -15f else 164f
        // The renderer's rest angle is offset by -180.
        LobbyWardrobe.restTurn = target - 180f
        // Ease to the back or idle angle along the shortest way, unless the user has rotated the preview.
        if (!rotation.userRotated) {
            // Captured once, so the easing is a fixed interpolation from this angle by delta.
            val start = rotation.yaw
            // Wraps the difference into [-180, 180). Example: from 164 to -15, (-179 % 360 + 540)
            // % 360 - 180 = -179; from 350 to -15, -365 % 360 = -5, then (535 % 360) - 180 = -5.
            val delta = ((target - start) % 360f + 540f) % 360f - 180f
            // The flag is checked on every frame, so a drag that starts mid-animation stops the
            // easing from taking the yaw back.
            animate(0f, 1f, animationSpec = Motion.spec(tween(300))) { p, _ ->
                if (!rotation.userRotated) rotation.yaw = start + delta * p
            }
        }
    }

    // Auto-dismiss status lines after four seconds.
    androidx.compose.runtime.LaunchedEffect(status.value) {
        // Keyed on the value, so a new message restarts the four-second timer; setting the same
        // text again does not change the state, so it neither restarts nor extends it.
        if (status.value != null) {
            kotlinx.coroutines.delay(4000)
            status.value = null
        }
    }
    // Rebuilt only when items, capes or the online flag change, not on every recomposition.
    val rail = remember(items, mojangCapes, online) { railGroups(items, mojangCapes, online) }

    // Supplies maxWidth and maxHeight to wardrobeContentBox for the frame update.
    androidx.compose.foundation.layout.BoxWithConstraints(androidx.compose.ui.Modifier.fillMaxSize()) {
        wardrobeContentBox(
            rotation, selectionPreview, rail, online, drawer, onBack, view, sceneShowing,
            progressSnapshot, refreshKey, historyKey, status, store, ownedIds, onAccepted,
            consentCard, items, onMarketplace, mojangCapes, variantPicks, mojangState,
            selItem, selectedCape, hovered, wheelSlot, selected, auraColor, selection, pickerType
        )
    }
}

/**
 * Bumping refreshKey makes the items, owned ids and aura colour be re-read, so the result of an
 * equip shows without waiting for the next poll.
 */
fun completed(refreshKey: MutableIntState, status: MutableState<String?>, message: String) {
    refreshKey.intValue = refreshKey.intValue + 1
    status.value = message
}

/**
 * Handles the apply action for an item: it either removes the variant that is worn or equips the
 * picked variant, and reports progress through status.
 */
fun toggle(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState,
    item: CosmeticUiItem,
) {
    // Set before the checks, so even a failed "no variant" attempt leaves the item selected.
    selected.value = item.type to item.groupId
    // Example: an item worn at variant 3, with variantPicks holding 3 for its group, takes the
    // unequip branch; if the pick is 5, it equips 5.
    val variantId = selectedVariantId(item, variantPicks)
    // Clicking the variant that is already worn takes it off again
    if (item.equipped && variantId == item.equippedVariantId) {
        // Cleared so the preview stops showing an item that is being taken off.
        selected.value = null
        status.value = "Unequipping ${item.name}..."
        unequip(item, variantId) { message -> completed(refreshKey, status, message) }
    } else if (variantId == null) {
        status.value = "${item.name} has no variant to equip."
    } else {
        status.value = "Equipping ${item.name}..."
        equip(item, variantId) { message -> completed(refreshKey, status, message) }
    }
}

/**
 * Only records the pick and selects the item; nothing is equipped until the apply action calls
 * toggle.
 */
fun pickVariant(
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    item: CosmeticUiItem,
    variantId: Int,
) {
    variantPicks[item.groupId] = variantId
    selected.value = item.type to item.groupId
}

/**
 * Resets every click, hover, staged selection and wheel target together, so no old pick leaks into
 * a new drawer page.
 */
fun clearPicks(
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    selection: MutableState<WardrobeSelection?>,
    wheelSlot: MutableState<Int?>,
) {
    selected.value = null
    selectedCape.value = null
    hovered.value = null
    selection.value = null
    wheelSlot.value = null
}

/**
 * Opens the slot page for the type.
 */
fun openSlot(drawer: DrawerState, type: CosmeticType) {
    drawer.open(DrawerPage.Slot(type))
}

/**
 * Starts a full cosmetics refresh and reads the snapshot at once, so the loading view updates
 * before the next poll tick.
 */
fun retryLoad(loadState: MutableState<CosmeticLoadProgress.Snapshot>) {
    PolyPlusClient.refreshCosmetics()
    loadState.value = CosmeticLoadProgress.snapshot()
}

/** Retries the load, refreshes the Mojang capes and, when online, the library behind [view], then bumps the refresh keys. */
internal fun wardrobeContentRefresh(online: Boolean, view: WardrobeView?, loadState: MutableState<CosmeticLoadProgress.Snapshot>, refreshKey: MutableIntState, historyKey: MutableIntState, status: MutableState<String?>) {
    // Runs online and offline alike; the poll loop keeps updating the snapshot afterwards.
    retryLoad(loadState)
    // The library refreshes run on the client's shared scope, so they keep going even if the page
    // closes.
    PolyPlusClient.SCOPE.launch { MojangCapeService.refresh() }
    // Only the library behind the current view is refreshed, and only online.
    if (online && view == WardrobeView.Outfits) PolyPlusClient.SCOPE.launch { OutfitLibrary.refresh() }
    if (online && view == WardrobeView.Skins) PolyPlusClient.SCOPE.launch { SkinLibrary.refresh(); OutfitLibrary.refresh() }
    refreshKey.intValue = refreshKey.intValue + 1
    // Bumping historyKey changes the key of the outfit editor's undo history after a manual
    // refresh.
    historyKey.intValue = historyKey.intValue + 1
    status.value = if (online) "Refreshing cosmetic data..." else "Refreshing your Minecraft capes..."
}

/** Builds the picker for the slot of [type]. */
private fun wardrobeContentPickerModel(
    view: WardrobeView?,
    mojangCapes: List<MojangCape>,
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<Int, Int>,
    drawer: DrawerState,
    onMarketplace: () -> Unit,
    online: Boolean,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    refreshKey: MutableIntState,
    auraColor: MutableState<Int?>,
    type: CosmeticType,
): PickerModel {
    // Emotes picked on the wheel get neither a chosen nor a target entry.
    val wheelPicking = view == WardrobeView.Wheel && type == CosmeticType.Emote
    // Cape entries come first and exist only on the Cape page; the "cape-" and "item-" key
    // prefixes keep cape and item keys from clashing in hover matching.
    val capeEntries =
        (if (type == CosmeticType.Cape) mojangCapes else emptyList()).map { PickerEntry("cape-${it.id}", it.name, it.active, null, it) }
    // Only owned items of this type are listed; the entry's equipped flag comes from the item.
    val itemEntries =
        items.filter { it.type == type && it.owned }.map { PickerEntry("item-${it.groupId}", it.name, it.equipped, it, null) }
    val entries = capeEntries + itemEntries
    // Matches the selected item by both groupId and type; if none matches, it falls back to the
    // selected cape.
    val chosen = if (wheelPicking) null
        else entries.firstOrNull { it.item != null && selectedItem != null && it.item.groupId == selectedItem.groupId && it.item.type == selectedItem.type }
            ?: entries.firstOrNull { it.cape?.id == selectedCape.value?.id && it.cape != null }
    // With nothing chosen, the first equipped entry becomes the target the apply action works on.
    val target = if (wheelPicking) null else chosen ?: entries.firstOrNull { it.equipped }
    // Null for a cape target, which pickerToggle handles through the cape branch instead.
    val targetItem = target?.item
    // A worn cape always counts as worn here; a worn item only counts when the picked variant is
    // the equipped one. Example: worn variant 2 with pick 4 is false, so apply will equip 4.
    val wornAtSelectedVariant = target?.equipped == true && (targetItem == null || selectedVariantId(targetItem, variantPicks) == targetItem.equippedVariantId)
    // Callbacks capture the state objects themselves, so they still write the live page state when
    // invoked later.
    return PickerModel(
        type = type,
        entries = entries,
        selected = chosen,
        target = target,
        unequips = wornAtSelectedVariant,
        variantOf = { pickerVariantId(variantPicks, it) },
        onHover = { entry, over -> pickerHover(hovered, entry, over) },
        onPick = { entry -> pickerPick(wheelPicking, wheelSlot, status, selected, selectedCape, entry) },
        onPickVariant = { item, variantId -> pickVariant(variantPicks, selected, item, variantId) },
        onApply = { pickerToggle(targetItem, target, variantPicks, selected, status, refreshKey, selectedCape) },
        onClose = drawer::back,
        onMarketplace = if (online) onMarketplace else null,
        aura = if (type == CosmeticType.Aura && entries.isNotEmpty()) AuraChoice(
            color = auraColor.value,
            onPreview = { color -> pickerAuraColor(auraColor, color) },
            onCommit = { color -> pickerAuraSelect(auraColor, status, color) },
        ) else null,
        forceToggle = online && type == CosmeticType.Cape,
        note = capeNote(mojangState).takeIf { type == CosmeticType.Cape },
        status = status.value,
        picksToWheel = wheelPicking,
    )
}

/** Finds the first rail slot of [type] across [groups] and the action its worn item or cape offers. */
private fun wardrobeContentWearing(
    groups: List<RailGroup>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState,
    selectedCape: MutableState<MojangCape?>,
    type: CosmeticType,
): SlotWearing {
    // Searches the groups in order and takes the first slot of the type; when none matches, the
    // name and action are both null.
    val slot = groups.asSequence().flatMap { wearingSlots(it) }.firstOrNull { it.type == type }
    val item = slot?.item
    val cape = slot?.cape
    // An item slot offers unequip, a cape slot offers cape toggle, and an empty slot offers no
    // action.
    return SlotWearing(
        slot?.name,
        when {
            item != null -> {
                { wearingUnequip(item, selected, status, refreshKey) }
            }

            cape != null -> {
                { wearingCape(cape, selectedCape, status) }
            }

            else -> {
                null
            }
        },
    )
}

/**
 * Online shows the outfit row; offline shows the consent card until dismissed, then a capes-only
 * panel whose button brings the card back.
 */
@Composable
private fun WardrobeSection(
    online: Boolean, onAccepted: () -> Unit,
    status: MutableState<String?>, consentCard: MutableState<Boolean>,
) {
    when {
        online -> OutfitPanel(
            onStatus = { status.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(OutfitRowHeight),
        )

        consentCard.value -> ConsentStep(
            reason = "Cosmetics and outfits need online services.",
            modifier = Modifier.fillMaxWidth(),
            onDismiss = { consentCard.value = false },
            onAccepted = onAccepted,
        )

        else -> CapesOnlyPanel(
            onTurnOn = { consentCard.value = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Full-width wrapper so the drawer home bottom matches its top section's width.
 */
@Composable
private fun SeasonalBundleSection(items: List<CosmeticUiItem>, onMarketplace: () -> Unit) {
    SeasonalBundlePanel(
        items = items,
        onMarketplace = onMarketplace,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Draws a soft dark oval on the floor under the fallback character.
 */
private fun DrawScope.drawWardrobeGlow() {
    // Example: in a 1000×800 area the centre is (500, 688), the radius 170, and the oval 340 wide
    // by 80 tall with its top at 648, so it is centred on that point.
    val center = Offset(size.width / 2f, size.height * 0.86f)
    val radius = size.width * 0.34f / 2f
    drawOval(
        brush = Brush.radialGradient(
            0.0f to Color.Black.copy(alpha = 0.55f),
            1.0f to Color.Transparent,
            center = center,
            radius = radius,
        ),
        topLeft = Offset(center.x - radius, center.y - size.height * 0.05f),
        size = Size(radius * 2, size.height * 0.05f * 2),
    )
}

// Routes the drawer to its home, slot or library page.
@Composable
private fun DrawerContent(
    drawer: DrawerState,
    online: Boolean,
    store: WardrobeStoreData,
    ownedIds: Set<Int>,
    onAccepted: () -> Unit,
    statusState: MutableState<String?>,
    consentCardState: MutableState<Boolean>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    wardrobeView: WardrobeView?,
    mojangCapes: List<MojangCape>,
    variantPicks: SnapshotStateMap<Int, Int>,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCapeState: MutableState<MojangCape?>,
    hoveredState: MutableState<PickerEntry?>,
    wheelSlotState: MutableState<Int?>,
    selectedState: MutableState<Pair<CosmeticType, Int>?>,
    refreshKeyState: MutableIntState,
    auraColorState: MutableState<Int?>,
    groups: List<RailGroup>,
    selectionState: MutableState<WardrobeSelection?>,
    historyKeyState: MutableIntState,
    page: DrawerPage,
) {
    // Home and Slot pages build models from page.type or show home sections; Library pages build
    // an emote picker model that is used only for the Wheel.
    when (page) {
        // The bottom section is absent offline, shows the seasonal bundle once loading is ready,
        // and otherwise shows the loading screen with a retry.
        DrawerPage.Home -> DrawerHomePage(
            state = drawer,
            top = { WardrobeSection(online, onAccepted, statusState, consentCardState) },
            bottom = if (!online) null else if (loadState.value.ready) {
                { SeasonalBundleSection(items, onMarketplace) }
            } else {
                {
                    // Bound the drawer's loading area to a fixed height.
                    Box(Modifier.fillMaxWidth().height(LoadingHeight_6)) {
                        // Read inside the box, so the loading screen recomposes with each poll
                        // snapshot.
                        val snapshot = loadState.value
                        // Remembered once, so the retry lambda keeps one identity across
                        // recompositions.
                        val retry = remember { { retryLoad(loadState) } }
                        CosmeticsLoadingScreen(snapshot, retry)
                    }
                }
            },
            libraries = online,
        )

        is DrawerPage.Slot -> {
            // Built again on every recomposition of this page, so entries, selection and status
            // follow the live state.
            val model = wardrobeContentPickerModel(
                wardrobeView, mojangCapes, items, variantPicks, drawer,
                onMarketplace, online, mojangState, selectedItem, selectedCapeState,
                hoveredState, wheelSlotState, statusState, selectedState, refreshKeyState,
                auraColorState, page.type,
            )
            // The rail lookup gives the slot page its "currently wearing" line and action for the
            // same type.
            DrawerSlotPage(model, wardrobeContentWearing(groups, selectedState, statusState, refreshKeyState, selectedCapeState, page.type))
        }

        is DrawerPage.Library -> {
            // The library view comes from the page itself, while wardrobeView passed to the model
            // is the drawer's view.
            val view = page.view
            val selection = selectionState.value
            val wheelSlot = wheelSlotState.value
            // Built for every library view even though only the Wheel uses it.
            val model = wardrobeContentPickerModel(
                wardrobeView, mojangCapes, items, variantPicks, drawer,
                onMarketplace, online, mojangState, selectedItem, selectedCapeState,
                hoveredState, wheelSlotState, statusState, selectedState, refreshKeyState,
                auraColorState, CosmeticType.Emote,
            )
            // Only the wheel view gets a picker model.
            val libraryModel = if (view == WardrobeView.Wheel) model else null
            // Passing the keys as plain ints lets the library page react to refreshes and history
            // resets.
            LibraryPage(
                view = view,
                selection = selection,
                wheelSlot = wheelSlot,
                wheelPicker = libraryModel,
                store = store,
                ownedIds = ownedIds,
                refreshKey = refreshKeyState.intValue,
                historyKey = historyKeyState.intValue,
                actions = DrawerActions(
                    onSelect = remember<(WardrobeSelection?) -> Unit> { { setSelection(selectionState, it) } },
                    onSelectSlot = remember<(Int?) -> Unit> { { setWheelSlot(wheelSlotState, it) } },
                    onStatus = remember<(String) -> Unit> { { setStatus(statusState, it) } },
                ),
            )
        }
    }
}

/**
 * Height given to the drawer's loading area.
 */
private val LoadingHeight_6 = 300.dp

/**
 * Lays out the scrim, preview or drag surface, the rail, the drawer and the status badge inside
 * the constrained box.
 */
@Composable
private fun BoxWithConstraintsScope.wardrobeContentBox(
    rotation: PreviewRotation,
    selectionPreview: SelectionPreview?,
    groups: List<RailGroup>,
    online: Boolean,
    drawer: DrawerState,
    onBack: () -> Unit,
    view: WardrobeView?,
    liveScene: MutableState<Boolean>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    refreshKey: MutableIntState,
    historyKey: MutableIntState,
    status: MutableState<String?>,
    store: WardrobeStoreData,
    ownedIds: Set<Int>,
    onAccepted: () -> Unit,
    consentCard: MutableState<Boolean>,
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    mojangCapes: List<MojangCape>,
    variantPicks: SnapshotStateMap<Int, Int>,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCape: MutableState<MojangCape?>,
    hovered: MutableState<PickerEntry?>,
    wheelSlot: MutableState<Int?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    auraColor: MutableState<Int?>,
    selection: MutableState<WardrobeSelection?>,
    pickerType: CosmeticType?,
) {
    // Re-runs whenever the available size changes, so the lobby frame follows window resizes.
    LaunchedEffect(maxWidth, maxHeight) {
        WardrobeFrameUpdate(maxWidth.value, maxHeight.value)(this)
    }
    // Drawn first, so everything added after it sits above the scrim.
    Box(Modifier.fillMaxSize().background(sideScrim()))

    // Exact model-viewer area stays visible; the drawer reserves its own bottom gap.
    val playArea = Modifier.padding(FrameStart, FrameTop, FrameEnd, FrameBottom).fillMaxSize()

    // When the lobby scene is showing, it draws the character, so this layer only captures drags;
    // otherwise a Compose preview is drawn here.
    if (liveScene.value) {
        // Pointer input on the free area drives the preview rotation.
        Box(playArea.pointerInput(rotation) {
            // Consuming each change keeps the drag from also reaching other handlers, and
            // dragAmount turns the shared rotation.
            detectDragGestures { change, dragAmount ->
                change.consume()
                rotation.drag(dragAmount.x, dragAmount.y)
            }
        })
    } else {
        // The glow is drawn before the preview so it lies beneath the character.
        Canvas(playArea) { drawWardrobeGlow() }
        // Falls back to the live local player when there is no selection preview; it shares
        // `rotation` with the drag surface and the facing effect.
        PlayerPreview(
            modifier = playArea,
            source = selectionPreview?.source ?: PlayerPreviewSource.LocalLive,
            interactive = false,
            anchorX = 0.36f,
            anchorY = 0.53f,
            scale = 164f,
            allowYaw = true,
            rotation = rotation,
            allowPitch = false,
            resolution = 2048,
            modelScale = 8f,
            lights = FALLBACK_LIGHTS
        )
    }

    // Rail header: "Capes" offline, "Equipped" once loaded, and otherwise the load failure text,
    // or the progress label when there is no failure.
    val equippedStatus = when {
        !online -> "Capes"
        loadState.value.ready -> "Equipped"
        else -> loadState.value.failure ?: loadState.value.label
    }
    // The refresh lambda is remembered per online and view pair, so it refreshes the library of
    // the view that was current when it was built.
    EquippedRail(
        groups, equippedStatus, drawer.slotType,
        onBack = onBack,
        onRefresh = remember(online, view) {
            { wardrobeContentRefresh(online, view, loadState, refreshKey, historyKey, status) }
        },
        onSelect = remember(drawer) { WardrobeOpenSlotAction(drawer) },
        modifier = Modifier.padding(LobbyLayout.margin, LobbyLayout.top, 0.dp, FrameBottom)
            .width(RailWidth).fillMaxHeight()
    )
    // The drawer is pinned to the top-right with the customize panel's width; its content lambda
    // receives the page to render.
    WardrobeDrawer(
        drawer,
        Modifier.align(Alignment.TopEnd)
            .padding(0.dp, LobbyLayout.top, LobbyLayout.margin, DrawerBottom).width(CustomizeKit.panelWidth).fillMaxHeight(),
        { page ->
            DrawerContent(
                drawer, online, store, ownedIds, onAccepted, status, consentCard,
                loadState,
                items, onMarketplace, view, mojangCapes, variantPicks,
                mojangState,
                selectedItem, selectedCape, hovered, wheelSlot, selected,
                refreshKey, auraColor, groups,
                selection,
                historyKey,
                page
            )
        }
    )

    // On slot and Wheel pages the status goes into the PickerModel instead, so the floating badge
    // is hidden there.
    val statusText = status.value
    val badge = if (pickerType == null) statusText else null
    // Centred above the bottom frame inset, in the horizontal space between the rail and the
    // drawer.
    if (badge != null) Box(Modifier.padding(FrameStart, 0.dp, FrameEnd, LobbyLayout.gap + FrameBottom).fillMaxSize(), contentAlignment = Alignment.BottomCenter) { Badge(badge, compact = true) }
}

/**
 * Callbacks for the cosmetic picker: variant lookup, hover tracking,
 * picking, toggling and aura colour selection.
 */
private fun pickerVariantId(
    variantPicks: SnapshotStateMap<Int, Int>,
    item: CosmeticUiItem
): Int? = selectedVariantId(item, variantPicks)

/**
 * Leaving a tile clears the hover only if that tile is still the hovered one, so an enter on a new
 * tile that lands before the old tile's exit is kept.
 */
private fun pickerHover(
    hovered: MutableState<PickerEntry?>,
    entry: PickerEntry,
    over: Boolean
) {
    if (over) setHovered(hovered, entry)
    else if (getHovered(hovered)?.key == entry.key) setHovered(hovered, null)
}

/**
 * In wheel mode, an item entry is added to the wheel; otherwise the pick replaces both selections.
 */
private fun pickerPick(
    wheelPicking: Boolean,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String?>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    selectedCape: MutableState<MojangCape?>,
    entry: PickerEntry
) {
    val item = entry.item
    if (wheelPicking && item != null) {
        // The wheel slot may be null if none was chosen; the add call's result is reported as the
        // status line.
        addEmoteToWheel(item, getWheelSlot(wheelSlot)) { setStatus(status, it) }
        // Cleared after each add, so the next emote needs a slot picked again.
        setWheelSlot(wheelSlot, null)
    } else {
        // Picking a cape entry clears the item selection, and picking an item clears the cape,
        // because both are overwritten.
        setSelected(selected, item?.let { it.type to it.groupId })
        setSelectedCape(selectedCape, entry.cape)
    }
}

/**
 * Entries carry either an item or a cape, so at most one branch runs for a given target.
 */
private fun pickerToggle(
    targetItem: CosmeticUiItem?,
    target: PickerEntry?,
    variantPicks: SnapshotStateMap<Int, Int>,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState,
    selectedCape: MutableState<MojangCape?>
) {
    if (targetItem != null) toggle(variantPicks, selected, status, refreshKey, targetItem)
    target?.cape?.let {
        // The cape selection is cleared before toggling, so the preview returns to what is
        // actually worn.
        setSelectedCape(selectedCape, null)
        toggleMojangCape(it) { setStatus(status, it) }
    }
}

/**
 * Live preview while the user is choosing: it writes the colour to the local catalog only, with no
 * status message.
 */
private fun pickerAuraColor(auraColor: MutableState<Int?>, color: Int) {
    setAuraColor(auraColor, color)
    val uuid = ClientPlatform.localPlayerUuid()
    CosmeticCatalog.setParticleColor(uuid, color)
}

/**
 * Commits the colour, which may be null, and reports the outcome through status.
 */
private fun pickerAuraSelect(
    auraColor: MutableState<Int?>,
    status: MutableState<String?>,
    color: Int?
) {
    setAuraColor(auraColor, color)
    selectAuraColor(color) { setStatus(status, it) }
}

// Slots of a rail group, flattened into the wearing list.
private fun wearingSlots(group: RailGroup): List<RailSlot> = group.slots

/**
 * Removes what the rail shows as worn, using the equipped variant rather than any picked variant.
 */
private fun wearingUnequip(
    item: CosmeticUiItem,
    selected: MutableState<Pair<CosmeticType, Int>?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState
) {
    setSelected(selected, null)
    setStatus(status, "Unequipping ${item.name}...")
    // Incrementing refreshKey when the call completes re-reads the items, so the rail and picker
    // reflect the removal.
    unequip(item, item.equippedVariantId) { message ->
        refreshKey.intValue++
        setStatus(status, message)
    }
}

/**
 * Toggling the worn cape from the rail also clears any cape that the picker has selected.
 */
private fun wearingCape(
    cape: MojangCape,
    selectedCape: MutableState<MojangCape?>,
    status: MutableState<String?>
) {
    setSelectedCape(selectedCape, null)
    toggleMojangCape(cape) { setStatus(status, it) }
}

// The page's state holders read and written through accessors, as 003's page file has them.
private fun getHovered(hovered: MutableState<PickerEntry?>): PickerEntry? = hovered.value
private fun setHovered(hovered: MutableState<PickerEntry?>, entry: PickerEntry?) { hovered.value = entry }
private fun getWheelSlot(wheelSlot: MutableState<Int?>): Int? = wheelSlot.value
private fun setWheelSlot(wheelSlot: MutableState<Int?>, slot: Int?) { wheelSlot.value = slot }
/**
 * Passing null hides the status line at once, without waiting for the timer.
 */
private fun setStatus(status: MutableState<String?>, message: String?) { status.value = message }
private fun setSelected(selected: MutableState<Pair<CosmeticType, Int>?>, pair: Pair<CosmeticType, Int>?) { selected.value = pair }
private fun setSelectedCape(selectedCape: MutableState<MojangCape?>, cape: MojangCape?) { selectedCape.value = cape }
private fun setAuraColor(auraColor: MutableState<Int?>, color: Int?) { auraColor.value = color }
private fun setSelection(selection: MutableState<WardrobeSelection?>, value: WardrobeSelection?) { selection.value = value }
