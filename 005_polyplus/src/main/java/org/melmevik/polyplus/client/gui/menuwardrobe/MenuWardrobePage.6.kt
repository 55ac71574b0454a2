/*
 * Lays out the wardrobe screen inside a size-aware box: a scrim, a central preview frame, the
 * equipped rail on the left, a right-hand drawer and an optional try-on bar with a status badge.
 * The drawer's target width drives an animation and is also pushed to WardrobeSceneLayout. The
 * animated width sets the frame's end padding, so the preview narrows as the drawer widens.
 * Loading, status and try-on state belong to the caller and are only read here, apart from the
 * drawer, whose open method is handed to the rail.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import org.melmevik.compose.host.controller.controllerPan
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.Badge
import org.melmevik.polyplus.client.gui.focusableOnController
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.SelectionPreview
import org.melmevik.polyplus.client.gui.wardrobe.TryInfo
import org.melmevik.polyplus.client.gui.wardrobe.TryOnBar
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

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
