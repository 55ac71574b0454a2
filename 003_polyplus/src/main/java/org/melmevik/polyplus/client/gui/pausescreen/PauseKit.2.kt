package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import kotlin.ranges.coerceIn
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.components.liquidGlass
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.trackScreenFocus

private const val MIN_SCALE = 0.72f
private const val COMPACT_WIDTH = 1300f
private const val OPAQUE_FLOOR = 0.94f
private const val MENU_REVEAL_NANOS = 1.6e8f
private const val DISABLED_ALPHA = 0.4f
private const val DANGER_REST_TINT = 0.1f
private const val DANGER_HOVER_TINT = 0.2f

private val MOD_LOGO_SIZE = 16.dp

private val MENU_ICON_SIZE = 18.dp

private const val STATE_NANOS = 100_000_000L
private const val PLACE_NANOS = 1_000_000_000L
private val POPUP_EDGE = 20.dp
private val SIDE_GAP = 14.dp
private val BAR_INSET = 6.dp
private val BAR_INNER_RADIUS = 14.dp
private val CARD_ROW = 34.dp

fun asset(name: String): String = "assets/polyplus/mainmenu/$name.svg"

/** A monotonic frame clock (nanos) shared by the pause screen's state animations. */
@Composable
fun rememberFrame(): State<Long> = produceState(0L) {
    // This loop ends only when produceState's coroutine is cancelled as the caller leaves
    // composition.
    while (true) withFrameNanos { value = it }
}

/** Reveal in [0,1], ramping from the first observed frame over [MENU_REVEAL_NANOS] (drives the entrance animations). */
@Composable
fun rememberReveal(): Float {
    val frame by rememberFrame()
    var start by remember { mutableLongStateOf(0L) }
    // Zero means no frame has arrived yet, so the first nonzero frame time is latched once as the
    // start and never moves after that.
    if (start == 0L && frame != 0L) start = frame
    // MENU_REVEAL_NANOS is 1.6e8 ns (160 ms). A frame 80 ms after start gives 0.5, and anything
    // past 160 ms stays at 1.
    return if (start == 0L) 0f else ((frame - start) / MENU_REVEAL_NANOS).coerceIn(0f, 1f)
}

// ── root layout ─────────────────────────────────────────────────────────────────
// Full-viewport root that tracks its measured size and screen focus.

@Composable
fun PauseRoot(screen: OneClientPauseScreen) {
    var winSize by remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(
        Modifier.fillMaxSize().onSizeChanged { winSize = it }.trackScreenFocus().pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Any pressed pointer shows the cursor. Moves without a press are ignored.
                    if (event.changes.any { it.pressed }) PauseCursor.show()
                }
            }
        },
    ) {
        val reveal = rememberReveal()
        val native = Theme.scale.coerceIn(MIN_SCALE, 1f)
        // Bar/logo/buttons ride a growing SCALE with the LEFT edge pinned; the bar widens along +X with growing gaps.
        val fit = (COMPACT_WIDTH / maxWidth.value).coerceAtMost(1f)
        // For example, a 1950 dp wide viewport gives fit = 1300/1950 ≈ 0.667. With native 1 the
        // product is 0.667, which is raised to the MIN_SCALE floor of 0.72.
        val compactBase = (native * fit).coerceAtLeast(MIN_SCALE)
        val t = PauseStage.fraction
        // Linear blend: t = 0 keeps compactBase and t = 1 reaches full scale 1.
        val wScale = compactBase + (1f - compactBase) * t
        val maxFitWidth = with(LocalDensity.current) { winSize.width.toDp() }
        Box(Modifier.fillMaxWidth().fillMaxHeight().padding(POPUP_EDGE), contentAlignment = Alignment.CenterStart) {
            Row(Modifier.wrapContentWidth().wrapContentHeight(), verticalAlignment = Alignment.CenterVertically) {
                // Only X is scaled, pinned at the left edge and vertical middle, so height is
                // unaffected by wScale.
                BoxWithConstraints(Modifier.wrapContentSize().graphicsLayer(scaleX = wScale, scaleY = 1f, transformOrigin = TransformOrigin(0f, 0.5f))) {
                    // Clamped away from zero so the division below stays finite.
                    val shrink = wScale.coerceIn(0.0001f, 1f)
                    // Convert the viewport's height change to local (pre-scale) units so each element can grow to fill
                    // its allotted strip — the table on the left and the buttons grow together in both directions.
                    val grow = ((maxHeight.value * PauseStage.height) / shrink).dp
                    // With bar at 1 the spread is zero, and it grows by SIDE_GAP for each unit
                    // above 1.
                    val spread = SIDE_GAP * (PauseStage.bar - 1f)
                    // The bar never gets narrower than BAR_WIDTH, even on small windows.
                    val barW = max(BAR_WIDTH, maxFitWidth - PauseStageMetrics.logoSize - spread)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            modifier = Modifier.width(barW).height(Theme.rowHeight + grow),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(SIDE_GAP * PauseStage.bar),
                        ) {
                            Logo()
                            ButtonGrid(screen, grow, Modifier.weight(1f), collapseToPrimary = PauseStage.inIndex != 0)
                        }
                        // The start gap shrinks to zero as inIndex approaches 1.
                        Popups(stackTop = PauseStage.mode == PauseStage.POPUP, reveal = reveal, modifier = Modifier.padding(start = SIDE_GAP * PauseStage.bar * (1f - PauseStage.inIndex)).width(CARD_COL * PauseStage.card).graphicsLayer(clip = true))
                    }
                    Legal(Modifier.align(Alignment.BottomStart))
                }
            }
        }
        Curtain()
        ExitOverlay()
        PauseCursorLayer()
    }
}

/** Curtain matching the parent box, with the table's page-background tint; fades in/out with [PauseStage].
 *  Re-reads the current theme live so syncing themes also retints the curtain overlay. */
@Composable
private fun BoxScope.Curtain() {
    val frame by rememberFrame()
    // Before the first frame the shade is forced to 0, so the curtain is never drawn on the
    // initial composition.
    val shade = if (frame == 0L) 0f else PauseStage.curtain
    if (shade > 0f) Box(Modifier.matchParentSize().background(OneConfigTheme.current.pageBackground.copy(alpha = shade)))
}

/** The pause menu's glass backdrop: liquid glass when the liquid theme is active, filled with the panel surface
 *  (kept near-opaque otherwise) and outlined with the social border color. */
@Composable
fun Modifier.pauseGlass(radius: Dp = 20.dp): Modifier {
    val shape = ppShape(radius)
    val surface = panelSurface
    val glass = liquidGlassTheme
    return then(if (glass) Modifier.liquidGlass(shape, interactive = true) else Modifier)
        .background(if (glass) surface else surface.copy(alpha = maxOf(surface.alpha, OPAQUE_FLOOR)), shape)
        .border(1.dp, socialBorderColor, shape)
}
