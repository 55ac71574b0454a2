package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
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
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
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
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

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
    val progressSnapshot = remember { mutableStateOf(CosmeticLoadProgress.snapshot()) }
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
    val wheelSlot = remember { mutableStateOf<Int?>(null) }
    // Key for the outfit editor's undo history.
    val historyKey = remember { mutableIntStateOf(0) }
    // Whether the consent card is shown.
    val consentCard = remember { mutableStateOf(true) }
    // Read once at creation so the first frame already has a colour before the refresh effect
    // runs.
    val auraColor = remember {
        mutableStateOf(org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.getParticleColor(org.melmevik.polyplus.client.utils.ClientPlatform.localPlayerUuid()))
    }
    // Whether the lobby preview scene is showing, mirrored from LobbyScene.
    val sceneShowing = remember { mutableStateOf(org.melmevik.polyplus.client.lobby.LobbyScene.showing()) }
    val store = remember { WardrobeStoreData() }
    // Per-item variant choices, read by selectedVariantId.
    val variantPicks = remember { mutableStateMapOf<String, Int>() }
    // Starts at the idle 3/4 angle.
    val rotation = remember { org.melmevik.polyplus.client.gui.preview.PreviewRotation(164f) }

    // Pull fresh cosmetics + Mojang capes when the page opens.
    LaunchedEffect(online) {
        // Offline goes straight to the Cape slot page.
        if (online) PolyPlusClient.refreshCosmeticsIfNeeded()
        else drawer.open(DrawerPage.Slot(CosmeticType.Cape))
        // Runs both online and offline, after the cosmetics refresh has returned.
        MojangCapeService.refreshIfNeeded()
        // Poll the load progress fast while cosmetics are still loading and slowly once ready.
        while (true) {
            progressSnapshot.value = CosmeticLoadProgress.snapshot()
            sceneShowing.value = LobbyScene.showing()
            // Each tick changes this key, which re-runs rememberCosmeticItems, ownedIds and the
            // aura-colour effect.
            refreshKey.intValue = refreshKey.intValue + 1
            // Offline also polls slowly, because no cosmetics load then.
            kotlinx.coroutines.delay(if (progressSnapshot.value.ready || !online) 1500L else 200L)
        }
    }
    // Re-read the particle-trail colour on every refresh tick so the Particle tile's aura follows it.
    LaunchedEffect(refreshKey.intValue) {
        auraColor.value = org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.getParticleColor(org.melmevik.polyplus.client.utils.ClientPlatform.localPlayerUuid())
    }

    val view = drawer.view
    // The cosmetic category the drawer shows: a slot page, or the Wheel which assigns emotes. Also
    // decides which side the preview character turns toward.
    val pickerType = drawer.slotType ?: if (view == WardrobeView.Wheel) CosmeticType.Emote else null

    LaunchedEffect(view) {
        when (view) {
            WardrobeView.Outfits -> OutfitLibrary.refreshIfNeeded(true)
            WardrobeView.Skins -> { SkinLibrary.refreshIfNeeded(); OutfitLibrary.refreshIfNeeded() }
            // Loads the store only once, while it is still empty.
            WardrobeView.Wheel -> { if (store.byType.isEmpty()) store.load() }
            else -> {}
        }
    }

    val itemsList = rememberCosmeticItems(refreshKey.intValue)
    // Offline shows no items.
    val items = if (online) itemsList else emptyList()
    // Owned entitlement ids, re-read on every refresh tick.
    val ownedIds = remember(refreshKey.intValue) { org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.ownedIds() }

    // Mojang-owned capes; empty until loaded.
    val mojangState = MojangCapeService.state
    // Any state other than Loaded yields an empty list.
    val mojangCapes = (mojangState as? MojangCapeState.Loaded)?.capes.orEmpty()

    // Null when the stored pair no longer matches an item, for example offline, where items is
    // empty.
    val selItem = selected.value?.let { (t, gid) ->
        items.firstOrNull { it.type == t && it.groupId == gid }
    }
    val hov = hovered.value
    // A hovered tile (polyplus item or Mojang cape) previews instead of the click-selected item.
    val displayedItem: CosmeticUiItem? = if (hov != null) hov.item else selItem
    val variant = displayedItem?.let { org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId(it, variantPicks) }
    // Hovering also replaces the cape, so a hovered entry without a cape hides the selected one
    // during the hover.
    val displayedCape = if (hov != null) hov.cape else selectedCape.value
    val previewRenderable = rememberSelectionPreview(displayedItem, variant, displayedCape)

    // The staged outfit/skin previews as a full body on the character.
    val stagedOutfit = (selection.value as? org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection.Outfit)?.let { sel ->
        OutfitLibrary.outfits.firstOrNull { it.id == sel.outfitId }
    }
    val stagedSkin = (selection.value as? org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection.Skin)?.let { sel ->
        SkinLibrary.skins.firstOrNull { it.id == sel.skinId }
    }
    val outfitPreview = rememberOutfitPreview(stagedOutfit)
    val skinPreview = rememberSkinPreview(stagedSkin)

    // The character preview follows a staged outfit first, then a staged skin, then the item preview.
    val selectionPreview = outfitPreview ?: skinPreview ?: previewRenderable
    // Only an Override source is forwarded to the lobby; other sources give null.
    val previewOutfit = selectionPreview?.source as? org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource.Override

    // Publish the current preview override to the lobby renderer.
    androidx.compose.runtime.SideEffect {
        // SideEffect runs after every successful composition, so the lobby always gets the latest
        // override, or null when the preview isn't an Override.
        LobbyWardrobe.setPreview(previewOutfit)
    }
    androidx.compose.runtime.DisposableEffect(Unit) { onDispose {
        // Clears the override when this content leaves composition, so the lobby stops showing a
        // stale preview.
        LobbyWardrobe.setPreview(null)
    } }

    // Changing the drawer page clears the picks.
    val page = drawer.page
    // Also runs on first composition, so the page opens with nothing picked.
    LaunchedEffect(page) { clearPicks(selected, selectedCape, hovered, selection, wheelSlot) }

    // Back-worn types turn the character around, except Wings.
    val facesBack = pickerType in org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES && pickerType != CosmeticType.Wings
    // Mirror every yaw change to the lobby renderer.
    androidx.compose.runtime.LaunchedEffect(rotation) { snapshotFlow { rotation.yaw }.collect { LobbyWardrobe.setTurn(it) } }
    // Keyed on facesBack, so flipping it cancels any running ease and starts a new one from the
    // current yaw.
    androidx.compose.runtime.LaunchedEffect(facesBack) {
        // 164 matches the initial PreviewRotation yaw, so returning to idle lands on the starting
        // angle.
        val target = if (facesBack) -15f else 164f
        // The renderer's rest angle is offset by -180.
        LobbyWardrobe.setRestTurn(target - 180f)
        // Ease to the back or idle angle along the shortest way, unless the user has rotated the preview.
        if (!rotation.userRotated) {
            val start = rotation.yaw
            // Signed shortest turn in [-180, 180). Kotlin's % keeps the sign, so 540 is added
            // before the second %. For example, from 164 to -15: (-179 % 360 + 540) % 360 - 180 =
            // -179; from 350 to -15: -365 % 360 = -5, then (535 % 360) - 180 = -5.
            val delta = ((target - start) % 360f + 540f) % 360f - 180f
            // Progress runs 0 to 1 over 300 ms. userRotated is checked on every frame, so dragging
            // mid-ease stops the animation from overwriting the user's yaw.
            animate(0f, 1f, animationSpec = Motion.spec(tween(300))) { p, _ ->
                if (!rotation.userRotated) rotation.yaw = start + delta * p
            }
        }
    }

    // Auto-dismiss status lines after four seconds.
    androidx.compose.runtime.LaunchedEffect(status.value) {
        // Keyed on the message, so a new status restarts the four-second timer. Setting it to null
        // relaunches the effect, which then does nothing.
        if (status.value != null) {
            kotlinx.coroutines.delay(4000)
            status.value = null
        }
    }
    // Rebuilt only when items, capes or online change, not on every poll tick.
    val rail = remember(items, mojangCapes, online) { railGroups(items, mojangCapes, online) }

    androidx.compose.foundation.layout.BoxWithConstraints(androidx.compose.ui.Modifier.fillMaxSize()) {
        WardrobeContentBody(
            this@BoxWithConstraints,
            rotation, selectionPreview, rail, online, drawer, onBack, view, sceneShowing,
            progressSnapshot, refreshKey, historyKey, status, store, ownedIds, onAccepted,
            consentCard, items, onMarketplace, mojangCapes, variantPicks, mojangState,
            selItem, selectedCape, hovered, wheelSlot, selected, auraColor, selection, pickerType
        )
    }
}
