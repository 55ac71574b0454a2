package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary

// The pause screen's mod menu, as PauseRoot draws it: a mode sidebar (settings or the live mods),
// a header and a card panel, the bar of live mods and the open mod's settings. Live mods are the
// mods whose controls stand on the vanilla pause screen (the capture's sections named after them).

/** The sidebar's modes. */
enum class PanelMode(val label: String, val icon: String) {
    SETTINGS("Settings", "cog"),
    MODS("Mods", "dots-grid"),
}

/** The card panel's target in [PanelMode.MODS]: the live mods. */
object LiveMod

/** Quintic ease-out: fast at first, settling at 1. */
fun quintOut(t: Float): Float {
    val u = 1f - t.coerceIn(0f, 1f)
    return 1f - u * u * u * u * u
}

/** The screen height the pause menu's tooltips are placed against. */
object PauseTooltip {
    var screenHeight = 0

    /** Above a row in the lower half of the screen, below one in the upper half. */
    fun placement(y: Float): TooltipPlacement =
        if (y > screenHeight / 2f) TooltipPlacement.AboveCenter else TooltipPlacement.BelowStart
}

/** The hovered card's tooltip this frame, which the live mod bar shows as its hint; cleared each frame. */
object PauseTooltipProbe {
    var component: String? = null
}

/** A cursor target: the [hover] cursor over it, the [intent] cursor while pressed. */
class InputFeedbacks(val hover: PointerIcon, val intent: PointerIcon)

/** Shows the cursor [entry] gives while the pointer is over the target. */
fun Modifier.collectCursorEntries(entry: () -> PointerIcon): Modifier = pointerHoverIcon(entry())

/** Shows [intent] while the target is pressed. */
fun Modifier.cursorTarget(intent: PointerIcon): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    val pressing = pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            pressed = true
            waitForUpOrCancellation()
            pressed = false
        }
    }
    if (pressed) pressing.pointerHoverIcon(intent, overrideDescendants = true) else pressing
}

/** The live mods of a pause screen: the captured entries of the sections a mod added. */
class LiveModResolver(private val capture: PauseCapture) {
    val liveMods: List<PauseEntry>
        get() = capture.more.filter { it.section !in VANILLA_SECTIONS }

    private companion object {
        val VANILLA_SECTIONS = setOf("Game", "Help", "Server")
    }
}

internal val OneClientPauseScreen.liveResolver: LiveModResolver get() = LiveModResolver(capture)

/** The mods (sections) the live entries come from, in their first order. */
fun modKindsIn(mods: List<PauseEntry>): List<String> = mods.map { it.section }.distinct()

/** The open mod's chrome; it closes the mod once its controls leave the pause screen. */
class ModChrome(val mod: String) {
    fun open(kinds: List<String>) {
        if (mod !in kinds) PauseStage.closeMod()
    }
}

/** The open mod's settings layer, fading in on open and out on close. */
class ActiveModSettingsState(val mod: String) {
    private var from = 0f
    private var to = 1f
    private var since = System.nanoTime()
    val chrome = ModChrome(mod)

    val fadeProgress: State<Float> = object : State<Float> {
        override val value: Float
            get() = from + (to - from) * quintOut((System.nanoTime() - since) / FADE_NANOS)
    }

    val closing: Boolean get() = to == 0f
    val closed: Boolean get() = closing && fadeProgress.value <= 0f

    fun close() {
        if (closing) return
        from = fadeProgress.value
        to = 0f
        since = System.nanoTime()
    }

    private companion object {
        const val FADE_NANOS = 240_000_000f
    }
}

/** Keeps the live mod bar's list still while it moves on or off screen. */
class ModCache {
    internal var live: List<String> = emptyList()
    internal var held: List<String>? = null

    fun captureOffscreen() {
        if (held == null) held = live
    }
}

private object PauseMenu {
    var mode by mutableStateOf(PanelMode.SETTINGS)
    var targetMod by mutableStateOf<LiveMod?>(null)
    var settings by mutableStateOf<ActiveModSettingsState?>(null)
    val cache = ModCache()
}

val PauseStage.mode: PanelMode get() = PauseMenu.mode
val PauseStage.targetMod: LiveMod? get() = PauseMenu.targetMod
val PauseStage.activeModSettings: ActiveModSettingsState? get() = PauseMenu.settings?.takeUnless { it.closed }
val PauseStage.chrome: ModChrome? get() = PauseMenu.settings?.takeUnless { it.closing }?.chrome
val PauseStage.modCache: ModCache get() = PauseMenu.cache

/** How far the sidebar has faded out: as far as a mod's settings have faded in. */
val PauseStage.sidebar: Float get() = activeModSettings?.fadeProgress?.value ?: 0f

/** The share of the live mod bar off screen while it moves with the settings fade; 0 at rest. */
val PauseStage.modOffscreen: State<Float>
    get() = object : State<Float> {
        override val value: Float
            get() = activeModSettings?.fadeProgress?.value?.let { if (it >= 1f) 0f else 1f - it } ?: 0f
    }

/** Switches the sidebar mode: the mods mode targets the live mods; an open mod closes. */
fun PauseStage.set(screen: OneClientPauseScreen, mode: PanelMode) {
    screen.moreOpen = false
    closeMod()
    PauseMenu.mode = mode
    PauseMenu.targetMod = if (mode == PanelMode.MODS) LiveMod else null
}

fun PauseStage.openMod(mod: String) {
    PauseMenu.settings = ActiveModSettingsState(mod)
}

fun PauseStage.closeMod() {
    PauseMenu.settings?.close()
}

/** The menu's title row: the mode's name and the world's state line. */
@Composable
fun MenuHeader(screen: OneClientPauseScreen, width: Float, height: Float, mode: PanelMode, compact: Boolean) {
    Column(
        Modifier.padding(start = 48.dp, top = if (compact) 16.dp else 40.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val title = if (PauseStage.targetMod != null) "Mod controls" else if (mode == PanelMode.SETTINGS) "Paused" else mode.label
        Text(title, color = socialTextPrimary, style = OneConfigTheme.current.typography.title)
        if (!compact && width > 0f && height > 0f) PauseStateLine(rememberPauseState())
    }
}

/** The menu's cards: the captured pause entries and settings, or a card per live mod. */
@Composable
fun CardPanel(
    screen: OneClientPauseScreen,
    width: Float,
    height: Float,
    mode: PanelMode,
    target: LiveMod?,
    raise: Float = 0f,
) {
    Column(
        Modifier.padding(start = 48.dp, top = 120.dp).width(360.dp)
            .graphicsLayer { translationY = raise }
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (target != null) {
            val live = screen.liveResolver.liveMods
            for (kind in modKindsIn(live)) {
                val count = live.count { it.section == kind }
                MenuCard(kind, "dots-grid", "$count", "Controls $kind adds to the pause menu") { PauseStage.openMod(kind) }
            }
            MenuCard("All mods", "dots-grid", null, null, onClick = screen::openMods)
        } else {
            for (entry in screen.capture.entries.filter { it.slot != PauseSlot.MORE }) {
                MenuCard(entry.label, entry.glyph, null, entry.tooltip, entry.enabled, entry.press)
            }
            if (mode == PanelMode.SETTINGS) {
                MenuCard("Game settings", "cog", null, null, onClick = screen::openGameSettings)
                MenuCard("PolyPlus settings", "cog", null, null, onClick = screen::openSettings)
            }
        }
    }
}

@Composable
private fun MenuCard(label: String, icon: String, detail: String?, tooltip: String?, enabled: Boolean = true, onClick: () -> Unit) {
    var y by remember { mutableStateOf(0f) }
    TooltipBox(tooltip, Modifier.onGloballyPositioned { y = it.localToWindow(androidx.compose.ui.geometry.Offset.Zero).y }, PauseTooltip.placement(y)) {
        CardRow(Modifier.fillMaxWidth(), active = false, onClick = onClick.takeIf { enabled }, label = label) { lit ->
            if (lit && tooltip != null) PauseTooltipProbe.component = tooltip
            PauseGlyph(icon)
            Text(label, Modifier.weight(1f), color = socialTextPrimary, style = OneConfigTheme.current.typography.body)
            if (detail != null) TabularLabel(detail, OneConfigTheme.current.typography.small.fontSize, OneConfigTheme.current.mutedText)
        }
    }
}

/**
 * The bar of live mods at the bottom, lowered by [raise] of the height: a chip per live mod that
 * opens its settings, the hovered card's hint, and a back row while a mod is open.
 */
@Composable
fun ActiveModPanel(screen: OneClientPauseScreen, width: Float, height: Float, raise: Float = 0f) {
    val live = modKindsIn(screen.liveResolver.liveMods)
    val cache = PauseStage.modCache
    val kinds = if (PauseStage.modOffscreen.value != 0f) cache.held ?: live else live.also { cache.held = null; cache.live = it }
    val open = PauseStage.activeModSettings
    val hint = PauseTooltipProbe.component
    if (kinds.isEmpty() && open == null && hint == null) return
    Box(Modifier.width(width.dp).graphicsLayer { translationY = height * raise }) {
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).width(420.dp).pauseGlass(14.dp).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (hint != null) Text(hint, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
            if (open != null) {
                MenuRow("arrow-left", "Back", detail = open.mod, height = 36.dp) { PauseStage.closeMod() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (kind in kinds) {
                        CardRow(Modifier.weight(1f), tooltip = null, onClick = { PauseStage.openMod(kind) }, label = kind) {
                            Text(kind, color = socialTextPrimary, style = OneConfigTheme.current.typography.small, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** The open mod's settings: its live controls on the pause screen, and a row back. */
@Composable
fun ActiveModSettings(mod: String, screen: OneClientPauseScreen, modifier: Modifier = Modifier) {
    Box(modifier) {
        Column(
            Modifier.align(Alignment.Center).width(420.dp).pauseGlass().padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(mod, color = socialTextPrimary, style = OneConfigTheme.current.typography.heading)
            for (entry in screen.liveResolver.liveMods.filter { it.section == mod }) {
                MenuRow(entry.glyph, entry.label, enabled = entry.enabled, tooltip = entry.tooltip, logo = entry.sprite, onClick = entry.press)
            }
            MenuRow("arrow-left", "Back", height = 36.dp) { PauseStage.closeMod() }
        }
    }
}

/** The mode sidebar; [alpha] is how far it has faded (the stage's sidebar value): past half way it takes no clicks. */
@Composable
fun ModeSidebar(active: PanelMode, onSelect: (PanelMode) -> Unit, modifier: Modifier = Modifier, alpha: Float = 0f) {
    Column(modifier.pauseGlass(14.dp).padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (mode in PanelMode.entries) {
            CardRow(
                Modifier.width(140.dp),
                tooltip = null,
                active = mode == active,
                onClick = if (alpha < 0.5f) ({ onSelect(mode) }) else null,
                label = mode.label,
            ) {
                PauseGlyph(mode.icon)
                Text(mode.label, color = socialTextPrimary, style = OneConfigTheme.current.typography.label)
            }
        }
    }
}
