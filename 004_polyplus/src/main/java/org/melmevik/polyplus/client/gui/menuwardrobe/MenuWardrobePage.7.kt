package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

@Composable
private fun BoxWithConstraintsScope.wardrobeContentBox(
    rotation: PreviewRotation,
    selectionPreview: SelectionPreview?,
    groups: List<SlotGroup>,
    online: Boolean,
    drawer: DrawerState,
    onBack: () -> Unit,
    view: WardrobeView?,
    liveScene: MutableState<Boolean>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    refreshKey: MutableIntState,
    historyKey: MutableIntState,
    status: MutableState<String?>,
    store: WardrobeStoreData?,
    ownedIds: Set<String>,
    onAccepted: () -> Unit,
    consentCard: MutableState<Pair<DisclaimerLink, EntitlementState>?>,
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    mojangCapes: List<MojangCapeEntry>,
    variantPicks: SnapshotStateMap<String, String>,
    mojangState: MojangCapeState,
    selectedItem: CosmeticUiItem?,
    selectedCape: MutableState<MojangCapeEntry?>,
    hovered: MutableState<Any?>,
    wheelSlot: MutableState<String?>,
    selected: MutableState<MutableMap<String, Any>>,
    auraColor: MutableState<Color?>,
    selection: MutableState<SelectionPreview?>,
    pickerType: CosmeticType?,
) {
    // Keyed on the constraint sizes, so the ping runs on first composition and again each time the
    // available width or height changes.
    LaunchedEffect(maxWidth, maxHeight) {
        MenuWardrobeInteraction.ping()
    }
    // The scrim comes first so every later child in the box draws above it.
    Box(Modifier.fillMaxSize().background(sideScrim()))

    // Exact model-viewer area stays visible; the drawer reserves its own bottom gap.
    val playArea = Modifier.padding(FrameStart, FrameTop, FrameEnd, FrameBottom).fillMaxSize()

    // In the live scene this area only captures drags; the canvas and static preview are drawn
    // only when the scene is not live.
    if (liveScene.value) {
        // Pointer input on the free area drives the preview rotation.
        Box(playArea.pointerInput(rotation) {
            // Consuming each change keeps the drag from reaching other pointer handlers under the
            // same area.
            detectDragGestures { change, dragAmount ->
                change.consume()
                rotation.drag(dragAmount.x, dragAmount.y)
            }
        })
    } else {
        // Drawn before the preview so the player model renders on top of this layer.
        Canvas(playArea) { wardrobeCanvasLayer(this) }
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

    // Offline always shows "Capes" whatever the load state; while loading, a failure message wins
    // over the progress label.
    val equippedStatus = when {
        !online -> "Capes"
        loadState.value.ready -> "Equipped"
        else -> loadState.value.failure ?: loadState.value.label
    }
    EquippedRail(
        groups, equippedStatus, drawer.slotType,
        onBack = onBack,
        onOpen = remember(online, view) {
            { reloadWardrobe(online, view, loadState, refreshKey, historyKey, status) }
        },
        onState = remember(drawer) { drawer::open },
        Modifier.padding(LobbyLayout.margin, LobbyLayout.top, 0.dp, FrameBottom)
            .width(RailWidth).fillMaxHeight()
    )
    WardrobeDrawer(
        drawer,
        Modifier.align(Alignment.TopEnd)
            .padding(0.dp, LobbyLayout.top, LobbyLayout.margin, DrawerBottom).width(CustomizeKit.panelWidth).fillMaxHeight(),
        { page ->
            wardrobeDrawerContent(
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

    val statusText = status.value
    // The status badge is hidden while a picker type is set, and nothing is shown when the status
    // is null.
    val badge = if (pickerType == null) statusText else null
    // The gap is added on top of FrameBottom so the badge sits above the reserved bottom area.
    if (badge != null) Box(Modifier.padding(FrameStart, 0.dp, FrameEnd, LobbyLayout.gap + FrameBottom).fillMaxSize(), contentAlignment = Alignment.BottomCenter) { Badge(badge, compact = true) }
}
