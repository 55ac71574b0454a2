/*
 * Runs the wardrobe screen's state and decides what the player preview shows. Remembered state
 * holds the pick, the hover, the open view and the library selection. A polling loop bumps
 * refreshKey, which re-reads owned ids, the aura colour and the item list. The preview's source
 * comes from an outfit first, then a skin, then the hovered or committed item and cape. A
 * SideEffect sends that source to the lobby player, and disposal clears it again. The preview yaw
 * animates when the picker type changes, and all of this state is handed to wardrobeBody.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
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
import org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.rememberOutfitPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.rememberSkinPreview
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
private fun WardrobeContent(online: Boolean, onBack: () -> Unit, onMarketplace: () -> Unit, onAccepted: () -> Unit) {
    // Bumped on every poll tick, so every block keyed on it recomputes at the poll rate.
    var refreshKey by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }
    var loadState by remember { mutableStateOf(CosmeticLoadProgress.snapshot()) }
    var pickerType by remember { mutableStateOf<CosmeticType?>(null) }
    // Holds a cosmetic type and group id, not an item, and is matched against the current list on
    // each composition.
    var selected by remember { mutableStateOf<Pair<CosmeticType, Int>?>(null) }
    var selectedCape by remember { mutableStateOf<MojangCape?>(null) }
    // The tile under the cursor; while it is set, the preview shows it instead of the committed
    // pick.
    var hovered by remember { mutableStateOf<PickerEntry?>(null) }
    var view by remember { mutableStateOf<WardrobeView?>(null) }
    var selection by remember { mutableStateOf<WardrobeSelection?>(null) }
    var wheelSlot by remember { mutableStateOf<Any?>(null) }
    var historyKey by remember { mutableIntStateOf(0) }
    var consentCard by remember { mutableStateOf(true) }
    var auraColor by remember { mutableStateOf(CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())) }
    var liveScene by remember { mutableStateOf(LobbyScene.showing()) }
    val store = remember { WardrobeStoreData() }
    val variantPicks = remember { mutableStateMapOf<Any, Any>() }
    // Starts at 164 degrees, the same front-facing yaw the back-view animation returns to.
    val rotation = remember { PreviewRotation(164f) }

    // Online, the cosmetics are refreshed first; offline, the picker opens on capes.
    LaunchedEffect(online) {
        if (online) {
            PolyPlusClient.refreshCosmeticsIfNeeded()
        } else {
            pickerType = CosmeticType.Cape
        }
        MojangCapeService.refreshIfNeeded()
        // Runs until online changes or the composable leaves; cancellation arrives at the delay
        // call.
        while (true) {
            loadState = CosmeticLoadProgress.snapshot()
            liveScene = LobbyScene.showing()
            // Poll the load progress and the lobby scene, faster while cosmetics are still loading online.
            refreshKey++
            delay(if (loadState.ready || !online) 1_500L else 200L)
        }
    }

    // Re-read the local player's aura colour on every refresh.
    LaunchedEffect(refreshKey) { auraColor = CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid()) }

    // Load a library when its view opens.
    LaunchedEffect(view) {
        when (view) {
            WardrobeView.Skins -> {
                SkinLibrary.refreshIfNeeded()
                OutfitLibrary.refreshIfNeeded()
            }
            WardrobeView.Outfits -> OutfitLibrary.refreshIfNeeded(true)
            WardrobeView.Wheel -> if (store.byType.isEmpty()) store.load()
            else -> {}
        }
    }

    // Offline, no cosmetic items are listed.
    val cosmeticList = rememberCosmeticItems(refreshKey)
    // Because the list is empty offline, committed below is always null offline.
    val cosmetics = if (online) cosmeticList else emptyList()

    // Ids the local player owns, re-read on every refresh.
    val owned = remember(refreshKey) { CosmeticCatalog.ownedIds() }
    val capeFetchState = MojangCapeService.state
    val mojangCapes = (capeFetchState as? MojangCapeState.Loaded)?.capes ?: emptyList()

    // Null when nothing is selected or the selected group is no longer in the list.
    val committed = selected?.let { (type, groupId) ->
        cosmetics.firstOrNull { it.type == type && it.groupId == groupId }
    }
    // What the 3D preview wears: the hovered tile for peeking, else the committed pick.
    val previewItem = hovered?.item ?: if (hovered == null) committed else null
    // Which variant of that item the preview shows.
    val slot = previewItem?.let { selectedVariantId(it, variantPicks) }
    // Mirrors previewItem: hovering an item entry with no cape hides the selected cape.
    val capeOverride = hovered?.cape ?: if (hovered == null) selectedCape else null
    val itemSelection = rememberSelectionPreview(previewItem, slot, capeOverride)

    // A picked outfit or skin takes precedence over the item preview.
    val activeOutfit = selection as? WardrobeSelection.Outfit
    val committedOutfit = activeOutfit
        ?.let { sel -> OutfitLibrary.outfits.firstOrNull { it.id == sel.outfitId } }
    val librarySelection = rememberOutfitPreview(committedOutfit)
    val pickedSkin = (selection as? WardrobeSelection.Skin)
        ?.let { sel -> SkinLibrary.skins.firstOrNull { it.id == sel.skinId } }
    val skinSelection = rememberSkinPreview(pickedSkin)
    // The outfit wins over the skin, and the skin wins over the item and cape preview.
    val activeSelection = librarySelection ?: skinSelection ?: itemSelection
    // Push the drawn preview to the lobby player.
    SideEffect {
        // Runs after each successful composition; a source that is not an Override sends null and
        // clears the lobby player's preview.
        LobbyWardrobe.setPreview(activeSelection?.source as? PlayerPreviewSource.Override)
    }
    // Closing the wardrobe clears the override on the lobby player.
    DisposableEffect(Unit) {
        onDispose {
            LobbyWardrobe.setPreview(null)
            // The turn is cleared only while the lobby scene is visible.
            if (LobbyScene.showing()) EntityFaceProjection.clearTurn()
        }
    }

    // Back-facing picker types, wings excepted, turn the preview round to its back.
    val backView = pickerType in BACK_VIEW_TYPES && pickerType != CosmeticType.Wings

    // Follow the preview's yaw as it changes.
    LaunchedEffect(rotation) {
        snapshotFlow { rotation.yaw }.collect {
            // Each yaw change refreshes the turn only when one of these two flags is set.
            if (Preview.handCarry || Preview.faceCursor) EntityFaceProjection.refreshTurn()
        }
    }

    LaunchedEffect(backView) {
        val targetYaw = if (backView) -15f else 164f
        // The rest turn is offset by 180 degrees: 164 gives -16 and -15 gives -195.
        LobbyWardrobe.setRestTurn(targetYaw - 180f)
        // Leave the preview alone if the user took control of it.
        if (rotation.userRotated) return@LaunchedEffect
        val from = rotation.yaw
        // Shortest way round.
        val delta = ((targetYaw - from) % 360f + 540f) % 360f - 180f
        // The animation runs over 300 ms, and userRotated is checked on every frame so that a drag
        // partway through stops it.
        animate(0f, 1f, animationSpec = tween(300)) { value, _ ->
            if (!rotation.userRotated) rotation.yaw = from + delta * value
        }
    }

    // A status message clears itself after four seconds.
    LaunchedEffect(status) {
        if (status != null) {
            // A different status restarts the effect and cancels the old delay. Setting the same
            // text again does not change the key, so the timer is not restarted.
            delay(4_000)
            status = null
        }
    }

    // The BoxWithConstraints scope is passed last as this, so wardrobeBody can lay out against the
    // box's constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        wardrobeBody(
            rotation, activeSelection, cosmetics, mojangCapes, online, onBack, store, owned, pickerType, variantPicks,
            onMarketplace, capeFetchState, view, committed, selectedCape, hovered, wheelSlot, status,
            selected, refreshKey, selection, auraColor, liveScene, loadState, historyKey, onAccepted, consentCard, this,
        )
    }
}
