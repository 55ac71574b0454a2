package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.trackScreenFocus

private const val MIN_SCALE = 0.72f
private const val SETTINGS_MILLIS = 240
private const val COMPACT_WIDTH = 1300f
private const val OPAQUE_FLOOR = 0.94f
private const val DANGER_REST_TINT = 0.1f
private const val DANGER_HOVER_TINT = 0.2f
private const val MENU_REVEAL_NANOS = 160_000_000f
private val MOD_LOGO_SIZE = 16.dp
private val MENU_ICON_SIZE = 18.dp
private val MORE_MENU_WIDTH = 300.dp
private val MORE_MENU_MAX_HEIGHT = 560.dp
private const val STATE_NANOS = 100_000_000L
private const val PLACE_NANOS = 1_000_000_000L

// surface behind the "more" menu: the page background, kept almost opaque
private val MoreSurface: @Composable (Modifier) -> Modifier = {
    it.background(OneConfigTheme.current.pageBackground.copy(alpha = OPAQUE_FLOOR))
}
private val POPUP_EDGE = 20.dp
private val SIDE_GAP = 14.dp
private val CARD_ROW = 34.dp

fun asset(name: String): String = "assets/polyplus/mainmenu/$name.svg"

@Composable
fun rememberFrame(): State<Long> = produceState(0L) {
    // Each loop turn suspends until the next frame, so the value updates once per frame and keeps
    // the initial 0 until the first frame arrives. The loop ends only when this leaves
    // composition.
    while (true) withFrameNanos { value = it }
}

// Re-reads [read] on every frame and returns the latest value.
@Composable
fun <T> rememberLive(read: () -> T): T = produceState(read()) {
    // The initial value is read() at first composition, so the caller sees real data before the
    // first frame.
    while (true) withFrameNanos { value = read() }
}.value

@Composable
fun rememberReveal(): Float {
    val frame by rememberFrame()
    var start by remember { mutableLongStateOf(0L) }
    // Frame 0 is the value before any frame has fired, so the clock starts at the first real frame
    // time. Eighty milliseconds later the reveal is 80e6 / 160e6 = 0.5, and it stays at 1 from 160
    // ms on.
    if (start == 0L && frame != 0L) start = frame
    return if (start == 0L) 0f else ((frame - start) / MENU_REVEAL_NANOS).coerceIn(0f, 1f)
}

/**
 * A null effect leaves the modifier unchanged.
 */
fun Modifier.cursorTarget(effect: InputFeedbacks?): Modifier =
    if (effect == null) this else collectCursorEntries { effect.hover }.cursorTarget(effect.intent)

@Composable
fun PauseRoot(screen: OneClientPauseScreen) {
    val measured = remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .onSizeChanged { measured.value = it }
            .trackScreenFocus()
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Main) } } },
    ) {
        // falls back to the constraints until the first size report arrives
        val size = measured.value.takeIf { it.width > 0 && it.height > 0 }
            ?: IntSize(constraints.maxWidth, constraints.maxHeight)
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // MODS mode shows the SETTINGS menu.
        val menuMode = if (PauseStage.mode == PanelMode.MODS) PanelMode.SETTINGS else PauseStage.mode
        // the menu fade uses its own clock, so switching mode from the sidebar cannot re-run it
        val menuReveal = rememberReveal()
        val menuMod = PauseStage.targetMod is LiveMod
        val modsTarget = if (menuMod) LiveMod else null
        PauseTooltip.screenHeight = size.height
        PauseTooltipProbe.component = null
        val kinds = modKindsIn(screen.liveResolver.liveMods)
        PauseStage.chrome?.open(kinds)
        // the card grid is hidden while the mod settings chrome is open
        val gridVisible = PauseStage.chrome == null

        if (PauseStage.modOffscreen.value != 0f) {
            PauseStage.modCache.captureOffscreen()
        }

        // menu entrance: the header and cards fade in and rise as the reveal progresses
        if (gridVisible || menuReveal < 0.999f) {
            val menuProgress = quintOut(menuReveal)
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer { alpha = menuProgress }
                    .clipToBounds(),
            ) {
                // The menu area grows with the eased progress. At 0.5 a 1920-wide window gives a
                // width of 960.
                val menuWidth = width * menuProgress
                val menuHeight = height * menuProgress
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.width(menuWidth.dp).height(menuHeight.dp)) {
                        MenuHeader(screen, width, height, menuMode, false)
                    }
                    // The cards start 30 units lower and rise to no offset at full progress.
                    CardPanel(screen, menuWidth, menuHeight, menuMode, modsTarget, raise = 30f * (1f - menuProgress))
                }
            }
        }
        if (gridVisible && PauseStage.activeModSettings == null) {
            ActiveModPanel(screen, width, height)
        }

        Curtain()

        // mod settings backdrop: a radial wash over the whole window at the settings fade progress,
        // which also swallows clicks while it is up
        val fade = PauseStage.activeModSettings?.fadeProgress?.value ?: 0f
        if (fade > 0f) {
            val plane = OneConfigTheme.current.pageBackground
            // All stops scale with fade. At fade 0.5 the centre alpha is 0.485.
            val wash = Brush.radialGradient(
                0f to plane.copy(alpha = 0.97f * fade),
                0.1f to plane.copy(alpha = 0.60f * fade),
                0.5f to plane.copy(alpha = 0.27f * fade),
                2f to plane.copy(alpha = 0.02f * fade),
            )
            Box(
                Modifier.fillMaxSize()
                    .background(wash)
                    .border(1.dp, plane.copy(alpha = fade))
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
            )
        }

        ActiveModPanel(screen, width, height, raise = 1f - fade)
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // With no mod settings open, nothing is drawn here.
            val current = PauseStage.activeModSettings ?: return@BoxWithConstraints
            val open = current.fadeProgress.value
            if (open != 0f) {
                val modifier = Modifier
                    .matchParentSize()
                    .alpha(open)
                    .graphicsLayer { translationY = height * (1f - open) }
                ActiveModSettings(
                    mod = current.mod,
                    screen = screen,
                    modifier = modifier,
                )
            }
        }

        // mode sidebar, centred, fading out as the stage's sidebar value rises
        val sidebar = PauseStage.sidebar
        Box(modifier = Modifier.fillMaxSize().graphicsLayer(alpha = 1f - sidebar)) {
            ModeSidebar(
                active = PauseStage.mode,
                onSelect = { PauseStage.set(screen, it) },
                modifier = Modifier.align(Alignment.Center),
                alpha = sidebar,
            )
        }
    }
}

// Tints the parent with the page background at the stage's curtain alpha, once frames are running.
@Composable
private fun BoxScope.Curtain() {
    val frame by rememberFrame()
    // The tint stays off until frames are running, so the first composition shows no curtain.
    val entry = if (frame == 0L) 0f else PauseStage.curtain

    if (entry > 0f) {
        Box(Modifier.matchParentSize().background(OneConfigTheme.current.pageBackground.copy(alpha = entry)))
    }
}
