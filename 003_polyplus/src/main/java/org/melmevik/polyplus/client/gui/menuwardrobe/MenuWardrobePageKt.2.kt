/*
 * Lays out the wardrobe screen inside a constraints-aware box. It first derives a preview frame
 * from whether a library drawer or picker carousel is open, and reports that frame to the caller.
 * It then fills the frame with either a drag-to-rotate layer over a live scene or a static
 * backdrop with a player preview. Around the frame it stacks the equipped rail, the right-hand
 * column, the drawer, the carousel and the status chip. All mutable state comes in as caller-owned
 * MutableState parameters that child callbacks write back into, and later children in the Box draw
 * over earlier ones.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeStoreData
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Recomposes whenever any passed state changes. Opening or closing the drawer or picker moves the
 * frame edges, which re-triggers the frame report and re-pads every frame-relative child.
 */
@Composable
private fun BoxWithConstraintsScope.WardrobeContentBox(
    rotation: PreviewRotation,
    selectionPreview: SelectionPreview?,
    items: List<CosmeticUiItem>,
    mojangCapes: List<MojangCapeState>,
    online: Boolean,
    onBack: () -> Unit,
    store: WardrobeStoreData,
    ownedIds: Set<String>,
    pickerType: MutableState<CosmeticType?>,
    onMarketplace: () -> Unit,
    view: MutableState<WardrobeView?>,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String?>,
    refreshKey: MutableIntState,
    selection: MutableState<WardrobeSelection?>,
    liveScene: MutableState<Boolean>,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    historyKey: MutableIntState,
    onAccepted: () -> Unit,
    consentCard: MutableState<Boolean>,
    pickerModel: (CosmeticType) -> PickerModel,
    onCloseView: () -> Unit,
    onFrameChange: (Float, Float, Dp, Dp) -> Unit,
    drawBackdrop: DrawScope.() -> Unit,
    onRefresh: () -> Unit,
    onOpenPicker: (CosmeticType) -> Unit,
    onViewChange: (WardrobeView?) -> Unit,
    onRetry: () -> Unit,
) {
    val width = maxWidth.value
    val height = maxHeight.value
    // Builds the picker model each recomposition from the chosen type; a null type means no
    // carousel and no extra bottom inset.
    val shownPicker = pickerType.value?.let { pickerModel(it) }
    val shownView = view.value
    // The preview frame starts right of an open drawer and ends above the picker carousel.
    val frameStart = if (shownView != null) LobbyLayout.barStart + shownView.width + LobbyLayout.gap else LobbyLayout.barStart
    // The carousel is placed at pageBottom + CarouselLift, so adding carouselHeight and one gap
    // keeps the frame one gap clear of its top edge.
    val frameBottom = if (shownPicker != null) {
        LobbyLayout.pageBottom + CarouselLift + carouselHeight + LobbyLayout.gap
    } else {
        LobbyLayout.pageBottom
    }

    // Escape is only hooked while a drawer or picker is open, and both are closed through the same
    // onCloseView.
    if (shownPicker != null || shownView != null) {
        EscapeCloses(onCloseView)
    }
    // Keyed on all four values, so the caller hears about the frame after a resize as well as
    // after a drawer or picker toggle, but not on unrelated recompositions.
    LaunchedEffect(width, height, frameStart, frameBottom) {
        onFrameChange(width, height, frameStart, frameBottom)
    }

    // Full-screen scrim is composed first so every panel sits on top of it.
    Box(Modifier.fillMaxSize().background(sideScrim()))

    // One shared modifier keeps the drag layer, backdrop and preview exactly inside the frame that
    // was reported through onFrameChange.
    val freeArea = Modifier.padding(
        start = frameStart,
        top = FrameTop,
        end = LobbyLayout.barEnd,
        bottom = frameBottom,
    ).fillMaxSize()
    // In live-scene mode nothing is drawn here; the transparent box only captures drags so the
    // scene behind can be rotated.
    if (liveScene.value) {
        // Drag rotates the live scene.
        Box(
            freeArea.pointerInput(rotation) {
                // Consuming each change stops the drag reaching other handlers. Horizontal drag is
                // scaled more strongly than vertical: a drag of 100 px right and 100 px down
                // lowers yaw by 1.2 and raises pitch by 0.8.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    rotation.yaw -= dragAmount.x * 0.012f
                    rotation.pitch += dragAmount.y * 0.008f
                }
            },
        )
    } else {
        // The canvas paints the backdrop first, and the preview composed next draws over it in the
        // same area.
        Canvas(freeArea, onDraw = drawBackdrop)
        // With no selection preview, the preview falls back to the local live player source.
        PlayerPreview(
            freeArea,
            selectionPreview?.source ?: PlayerPreviewSource.LocalLive,
            false,
            screenX = 0.36f,
            screenY = 0.53f,
            previewScale = 164f,
            showFeet = true,
            rotation = rotation,
            cameraLocked = false,
            resolution = 2048,
            drawHeight = 8f,
            lights = FALLBACK_LIGHTS,
        )
    }

    // Offline, only capes can be shown.
    val railEntries = remember(items, mojangCapes, online) {
        // Recomputed only when items, capes or online status change; when offline, every non-cape
        // slot is dropped.
        railSlots(items, mojangCapes).filter { online || it.type == CosmeticType.Cape }
    }
    val fillerEntries = remember(items) { compactSlots(items) }
    // The offline label wins first, then the ready label. While loading, a failure message is
    // preferred over the progress label.
    val subline = when {
        !online -> "Capes"
        loadState.value.ready -> "Equipped"
        else -> loadState.value.failure ?: loadState.value.label
    }
    // The current picker type is passed so the rail can reflect which slot's carousel is open.
    EquippedRail(
        railEntries,
        fillerEntries,
        subline,
        pickerType.value,
        onBack,
        onRefresh,
        onOpenPicker,
        Modifier
            .padding(start = LobbyLayout.margin, top = LobbyLayout.top)
            .width(railWidth),
    )
    // Right column is top-aligned, and the weighted panel below the two fixed 46 dp rows takes
    // whatever height remains.
    Column(
        Modifier
            .align(Alignment.TopEnd)
            .padding(
                top = LobbyLayout.top,
                end = LobbyLayout.margin,
                bottom = LobbyLayout.rightColumnBottom,
            )
            .width(LobbyLayout.unitWidth)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Online shows outfits, view tabs and the bundle or loading panel. Offline toggles between
        // a capes-only panel and a consent step via consentCard.
        if (online) {
            OutfitPanel(
                { status.value = it },
                Modifier.fillMaxWidth().height(46.dp),
            )
            ViewTabs(
                shownView,
                onViewChange,
                Modifier.fillMaxWidth().height(46.dp),
            )
            // The bundle panel needs loaded items, so until the load is ready the same space shows
            // the loading screen with a retry action.
            if (loadState.value.ready) {
                SeasonalBundlePanel(
                    items,
                    onMarketplace,
                    Modifier.fillMaxWidth().weight(1f),
                )
            } else {
                Box(Modifier.fillMaxWidth().weight(1f).panel().padding(16.dp)) {
                    CosmeticsLoadingScreen(loadState.value, onRetry)
                }
            }
        } else if (consentCard.value) {
            // Declining only hides the card again and returns to the capes panel; accepting is
            // left to onAccepted.
            ConsentStep(
                "Cosmetics and outfits need online services.",
                Modifier.fillMaxWidth(),
                { consentCard.value = false },
                onAccepted,
            )
        } else {
            CapesOnlyPanel({ consentCard.value = true }, Modifier.fillMaxWidth())
        }
    }
    // The drawer starts at barStart with the view's width, matching frameStart so the frame begins
    // one gap to its right. Its actions write straight into the shared selection, wheel-slot and
    // status states.
    if (shownView != null) {
        LibraryDrawer(
            shownView,
            selection.value,
            wheelSlot.value,
            store,
            ownedIds,
            refreshKey.intValue,
            historyKey.intValue,
            DrawerActions(
                { selection.value = it },
                { wheelSlot.value = it },
                { status.value = it },
                onCloseView,
            ),
            Modifier
                .padding(
                    start = LobbyLayout.barStart,
                    top = LobbyLayout.top,
                    bottom = LobbyLayout.pageBottom,
                )
                .width(shownView.width)
                .fillMaxHeight(),
        )
    }
    // Bottom padding matches the CarouselLift used in frameBottom, so the carousel sits directly
    // below the frame's inset.
    if (shownPicker != null) {
        CarouselPicker(
            shownPicker,
            Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = frameStart,
                    end = LobbyLayout.barEnd,
                    bottom = LobbyLayout.pageBottom + CarouselLift,
                ).fillMaxWidth(),
        )
    }
    // The status chip sits centered just above the preview frame.
    val statusChip = status.value
    if (statusChip != null) {
        Box(
            Modifier.padding(
                start = frameStart,
                end = LobbyLayout.barEnd,
                bottom = frameBottom + LobbyLayout.gap,
            ).fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Composed last, so the chip overlays the preview, carousel and drawer.
            StatusChip(statusChip)
        }
    }
}
