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
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.trackScreenFocus
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text as MaterialText
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextMuted
import org.melmevik.polyplus.compat.LinkedModMenus
import androidx.compose.ui.focus.focusRequester
import org.melmevik.polyplus.client.gui.lobbyshell.decodeModLogo
import org.melmevik.polyplus.client.gui.lobbyshell.icon
import org.melmevik.polyplus.client.gui.lobbyshell.label
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y as OneConfigA11y
import androidx.compose.foundation.layout.heightIn
import org.melmevik.oneconfig.api.ui.v1.components.MenuCustomItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import org.melmevik.polyplus.client.gui.lobbyshell.rememberModMenu
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.polyplus.client.gui.A11y
import org.melmevik.polyplus.client.gui.SocialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.ModLogo
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.platform.LocalDensity
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.ToastDefaults
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.screens.settings.PauseSettingsLayer
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.graphics.FilterQuality
import org.melmevik.oneconfig.api.ui.v1.components.popupMaxHeight
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.ModIntegrationButton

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

private val POPUP_EDGE_1 = 20.dp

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
            .pointerInput(Unit, PauseRootPointerHandler),
    ) {
        // falls back to the constraints until the first size report arrives
        val size = measured.value.takeIf { it.width > 0 && it.height > 0 }
            ?: IntSize(constraints.maxWidth, constraints.maxHeight)
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        PauseTooltip.screenHeight = size.height
        PauseTooltipProbe.component = null
        val kinds = modKindsIn(screen.liveResolver.liveMods)
        PauseStage.chrome?.open(kinds)
        // the card grid is hidden while the mod settings chrome is open
        val gridVisible = PauseStage.chrome == null

        if (PauseStage.modOffscreen.value != 0f) {
            PauseStage.modCache.captureOffscreen()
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

        if (!gridVisible || PauseStage.activeModSettings != null) {
            ActiveModPanel(screen, width, height, raise = 1f - fade)
        }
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

        // the style's own layout, with the in-pause settings layer on top
        pauseRootLayout(screen, measured)
    }
}

/**
 * Forwards the pointer position to [PauseStage].
 *
 * Runs on the Initial pass, so it sees every event before the widgets do, and converts the
 * position to clip space (-1..1, y pointing up).
 */
private object PauseRootPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Nothing here consumes the change, so the widgets still receive the same events
                // afterwards.
                val event = awaitPointerEvent(PointerEventPass.Initial)

                // Only the first pointer's position is used.
                val change = event.changes.firstOrNull() ?: continue
                val at = change.position
                val box = size

                // A position counts only when it is finite and lies within the bounds.
                val inside =
                    at.x.isFinite() && at.y.isFinite() && at.x >= 0f && at.x <= box.width && at.y >= 0f && at.y <= box.height
                // A zero-sized box would make the division below divide by zero.
                if (!inside || box.width <= 0 || box.height <= 0) continue
                // With a 200x100 box, (50, 25) maps to (-0.5, 0.5), and the top edge maps to 1.
                PauseStage.pointer(
                    at.x / box.width * 2f - 1f,
                    1f - at.y / box.height * 2f,
                )
            }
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

/**
 * Only with liquid glass off is the surface alpha raised to at least 0.94: an alpha of 0.6 becomes
 * 0.94, while 1.0 stays 1.0. The 1 dp border is drawn either way.
 */
@Composable
fun Modifier.pauseGlass(radius: Dp = 20.dp): Modifier {
    val shape = OneConfigTheme.shape(radius)
    val surface = panelSurface
    val glass = liquidGlassTheme
    // Without liquid glass the surface is kept nearly opaque.
    return this.then(if (glass) Modifier.liquidGlass(shape, true) else Modifier)
        .background(
            if (glass) surface else surface.copy(alpha = maxOf(surface.alpha, 0.94f)),
            shape,
        )
        .border(1.dp, socialBorderColor, shape)
}

@Composable
fun PauseStateLine(state: PauseState) {
    // The paused state mutes both the indicator and the label, so the running state is the only
    // one drawn in the success colour.
    val dot = if (state.paused) OneConfigTheme.current.mutedText else socialSuccessColor
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.paused) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Two 2 dp by 10 dp bars, 2 dp apart, stand for paused. The running state uses a
                // single 8 dp dot instead.
                repeat(2) { Box(Modifier.width(2.dp).height(10.dp).background(dot)) }
            }
        } else {
            Box(Modifier.size(8.dp).background(dot, OneConfigTheme.current.circleShape))
        }
        Text(
            text = state.label,
            color = if (state.paused) OneConfigTheme.current.mutedText else socialTextPrimary,
            style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With a null detail no second text is added, so the row holds only the indicator and the
        // label.
        state.detail?.let {
            Text(
                text = it,
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun rememberPauseState(): PauseState {
    val frame = rememberFrame()
    val state = PauseWorld.state()
    // Returns the state captured when a key last changed, so within one frame bucket (frame value
    // divided by 100,000,000) changes to fields other than label and detail are not picked up. For
    // example, frame values 0 to 99,999,999 share one bucket.
    return remember(frame.value / 100_000_000L, state.label, state.detail) { state }
}

@Composable
internal fun rememberPlace(): PausePlace {
    val frame = rememberFrame()
    // Place is looked up again only when the frame value crosses a multiple of 1,000,000,000,
    // which is ten times coarser than the pause state.
    return remember(frame.value / 1_000_000_000L) { PauseWorld.place() }
}

@Composable
internal fun PauseGlyph(icon: String, tint: Color = socialTextPrimary, size: Dp = 18.dp) {
    ThemedIcon(icon, tint, size)
}

@Composable
internal fun MenuRow(
    icon: String,
    label: String,
    detail: String? = null,
    height: Dp = 44.dp,
    size: TextUnit = 16.sp,
    danger: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    logo: ImageBitmap? = null,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    val hovered = hover.hovered
    // Null for non-danger rows, which disables both the danger colour and the hover border below.
    val dangerInk = if (danger) socialDangerText else null
    val ink = dangerInk ?: socialTextPrimary
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    TooltipBox(text = tooltip, maxWidth = 320.dp, placement = TooltipPlacement.AboveCenter, delayMillis = 0L) {
        val labelColor = when {
            !enabled -> ink.copy(alpha = disabledAlpha)
            else -> ink
        }
        val detailColor = when {
            // Disabled detail text is fainter than the disabled label; if disabledAlpha is 0.5,
            // the detail alpha is 0.35.
            !enabled -> socialTextMuted.copy(alpha = disabledAlpha * 0.7f)
            else -> ink
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(start = 14.dp, end = 14.dp)
                    .then(
                        if (dangerInk != null && hovered) {
                            Modifier.border(1.dp, dangerInk, RoundedCornerShape(10.dp))
                        } else {
                            Modifier
                        }
                    )
                    .hoverable(interaction)
                    .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With a logo, the label is always black on white and ignores enabled and danger
            // colouring, and no glyph is drawn.
            if (logo != null) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(topStart = 10.dp, bottomStart = 10.dp))
                            .background(Color.White)
                            .padding(vertical = 8.dp, horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Image(bitmap = logo, contentDescription = null, modifier = Modifier.size(16.dp))
                    MaterialText(label, color = Color.Black, fontSize = size)
                }

                if (detail != null) {
                    // Weight takes the leftover width so the detail sits at the row's end.
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        MaterialText(
                            text = detail,
                            color = detailColor,
                            fontSize = (size.value - 2f).sp,
                        )
                    }
                }
            } else {
                // The label takes the free width, pushing the detail and glyph to the right edge.
                MaterialText(label, color = labelColor, fontSize = size, modifier = Modifier.weight(1f))
                if (detail != null) {
                    MaterialText(
                        text = detail,
                        color = detailColor,
                        fontSize = (size.value - 2f).sp,
                    )
                }
                PauseGlyph(icon, labelColor, 18.dp)
            }
        }
    }
}

/** Menu item for a pause entry; runs [onDone] before the entry's own action. */
@Composable
private fun MoreEntry(entry: PauseEntry, onDone: () -> Unit) {
    MenuItem(
        label = entry.label,
        onClick = remember(onDone, entry) {
            {
                onDone()
                entry.press()
            }
        },
        glyph = entry.glyph,
        size = MenuItemSize.Regular,
        enabled = entry.enabled,
        tooltip = entry.tooltip,
        icon = entry.sprite?.let { sprite -> @Composable { MoreEntryImage(sprite) } } as (@Composable () -> Unit)?,
    )
}

/**
 * Accounts and FriendsWorlds are left out of this list.
 */
private fun pauseLinkedEntries(): List<LinkedModMenus.Entry> =
    LinkedModMenus.entries.filter { it != LinkedModMenus.Entry.Accounts && it != LinkedModMenus.Entry.FriendsWorlds }

@Composable
private fun LinkedEntry(entry: LinkedModMenus.Entry, onDone: () -> Unit) {
    val label = entry.label
    val onRun = remember(onDone, entry) {
        {
            onDone()
            LinkedModMenus.open(entry)
        }
    }
    MenuItem(
        label,
        onRun,
        icon = entry.icon,
        size = MenuItemSize.Regular
    )
}

// Row that toggles the popup listing the menus of linked mods; hidden when there are none.
@Composable
fun LinkedModRow(screen: OneClientPauseScreen, height: Dp) {
    // Entries are read once, so entries added later stay hidden until this row re-enters
    // composition.
    val linked = remember { pauseLinkedEntries() }
    if (linked.isEmpty()) return
    val logo = remember { decodeModLogo(LinkedModMenus.logo) }
    // The popup state is shared, so it counts as open for this row only while moreLinked is also
    // set.
    val open = screen.moreOpen && screen.moreLinked
    Box(Modifier.focusRequester(rememberMoreTrigger(open))) {
        val onRun = remember(screen, open) {
            {
                screen.moreLinked = true
                // Toggling from open rather than moreOpen means a popup already showing for the
                // other trigger switches to the linked list instead of closing.
                screen.moreOpen = !open
            }
        }
        MenuRow(
            asset("link-external-01"),
            LinkedModMenus.displayName ?: "More from your mods",
            height = height,
            logo = logo,
            onClick = onRun
        )
        if (open) {
            MorePopup(screen, rememberToolAnchor(true))
        }
    }
}

/**
 * Returns the focus requester of the "more" trigger. When the popup closes while keyboard mode is
 * on, focus is handed back to that trigger.
 */
@Composable
fun rememberMoreTrigger(open: Boolean): FocusRequester {
    val trigger = remember { FocusRequester() }
    // Starts false so the first composition with the popup closed never pulls focus; only a close
    // that follows an open restores it.
    var restoreEnabled by remember { mutableStateOf(false) }
    // Keyed on open, so reopening before the next frame cancels a pending focus restore.
    LaunchedEffect(open) {
        if (open) {
            restoreEnabled = true
        } else if (restoreEnabled) {
            restoreEnabled = false
            if (OneConfigA11y.keyboardMode) {
                // Let the popup's removal land, then put focus back on the trigger.
                withFrameNanos { }
                // requestFocus can throw if the trigger isn't attached by then; that case is
                // ignored.
                runCatching { trigger.requestFocus() }
            }
        }
    }
    return trigger
}

/**
 * The overflow popup, placed by [anchor]. Dismissing it closes the screen's "more" menu.
 */
@Composable
fun MorePopup(
    screen: OneClientPauseScreen,
    anchor: PopupPositionProvider,
    routes: Boolean = false,
    game: Boolean = routes,
    hidden: Set<Int>? = emptySet()
) {
    // Remembered per screen so the popup gets the same dismiss callback across recompositions.
    val onDismiss = remember(screen) { { screen.moreOpen = false } }
    Popup(
        popupPositionProvider = anchor,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        MorePopupContent(screen, routes, game, hidden)
    }
}

/**
 * The "More" menu of the pause screen. Game entries (Advancements, Statistics) lead, followed by
 * the mod integration button, then the linked mods' entries under a heading, then the captured
 * entries grouped by their section, and a footer row last. When the screen shows linked mods
 * only, their entries replace the whole list.
 *
 * @param routes whether the linked mods' entries are listed under their heading.
 * @param game whether the Game entries show; defaults to [routes].
 * @param hidden keys of captured entries hidden from this menu.
 */
@Composable
fun MorePanel(
    screen: OneClientPauseScreen,
    modifier: Modifier = Modifier,
    routes: Boolean = false,
    game: Boolean = routes,
    hidden: Set<Int> = emptySet(),
) {
    // The linked mod entries, read once.
    val linked = remember { pauseLinkedEntries() }
    // Every row closes the menu through this callback, kept per screen so the rebuilt items
    // don't get a fresh lambda on each recomposition.
    val close = remember(screen) { { screen.moreOpen = false } }
    val menu = modifier.width(MORE_MENU_WIDTH).heightIn(max = MORE_MENU_MAX_HEIGHT)
    // Linked mods only: their entries replace the whole list.
    if (screen.moreLinked && linked.isNotEmpty()) {
        MenuList(
            linked.map { entry -> MenuCustomItem { MorePanelLinkedEntry(entry, close) } },
            remember { {} },
            menu,
            MenuItemSize.Regular,
            MoreSurface_6,
            true,
        )
        // The linked-only list skips the Game entries, mod button, sections and footer.
        return
    }
    val modMenu = rememberModMenu()
    // Entries the mod button already covers are left out while it shows, as are hidden keys.
    val entries = screen.capture.more.filterNot { (modMenu != null && it.modMenu) || it.key in hidden }
    // Slots the capture didn't find are dropped rather than shown empty.
    val gameEntries = if (game) listOfNotNull(
        screen.capture.entry(PauseSlot.ADVANCEMENTS),
        screen.capture.entry(PauseSlot.STATS),
    ) else emptyList()
    val routed = if (routes) linked else emptyList()
    val items = buildList {
        for (entry in gameEntries) {
            add(MenuCustomItem { MorePanelMoreEntry(entry, close) })
        }
        if (modMenu != null) {
            val (button, logo) = modMenu
            add(MenuCustomItem { ModsMenuItem(close, button, screen, logo) })
        }
        if (routed.isNotEmpty()) {
            // The heading gets a separator only when Game entries or the mod button sit above it.
            if (gameEntries.isNotEmpty() || modMenu != null) add(MenuSeparator)
            add(MenuHeading(LinkedModMenus.displayName ?: "More from your mods"))
            for (entry in routed) {
                add(MenuCustomItem { LinkedPauseItem(entry, close) })
            }
        }
        // A separator goes in only when some group sits above and captured entries follow, so the
        // list never opens with one or has one before nothing.
        if ((gameEntries.isNotEmpty() || modMenu != null || routed.isNotEmpty()) && entries.isNotEmpty()) add(
            MenuSeparator,
        )
        // groupBy keeps sections in the order they first appear in the captured list, and each
        // section keeps its entries' order.
        for ((section, rows) in entries.groupBy { it.section }) {
            add(MenuHeading(section))
            for (entry in rows) {
                add(MenuCustomItem { PausePanelItem(entry, close) })
            }
        }
        // The footer is always added, so the menu is never empty; it gets its own separator only
        // when sections came before it.
        if (entries.isNotEmpty()) add(MenuSeparator)
        add(
            MenuCustomItem {
                VanillaMenuItem(screen)
            },
        )
    }
    // Dismissing does nothing here; the menu closes only through a row's close callback.
    val onDismiss: () -> Unit = remember { {} }
    MenuList(
        items,
        onDismiss,
        menu,
        MenuItemSize.Regular,
        MoreSurface_6,
        true,
    )
}

// The surface drawn behind [MorePanel]'s menu.
private val MoreSurface_6 = @Composable { mod: Modifier -> moreSurfaceGlass(mod) }

val POPUP_EDGE = A11y.ScaledInt(8).toFloat()

private val MOD_LOGO_SIZE_7 = A11y.ScaledInt(15).toFloat()

/** Hint for how many mod controls only work here; null when there are none. */
private fun uncapturedHint(count: Int): String? = when (count) {
    // Zero gives null, so callers can show no hint at all instead of a "0 mod controls" message.
    0 -> null
    // One gets the singular wording; any larger count is inserted as is, e.g. 3 gives "3 mod
    // controls only work here".
    1 -> "1 mod control only works here"
    else -> "$count mod controls only work here"
}

/**
 * Click-to-dismiss layer filling the parent box: a click on it closes the More popup.
 * It is kept out of focus traversal.
 */
@Composable
fun BoxScope.MoreDismiss(screen: OneClientPauseScreen) = Box(
    Modifier
        .matchParentSize()
        .notFocusable()
        .oneConfigClickable(null, onClick = { screen.moreOpen = false }),
)

/**
 * Linked-mod logo, tinted with [tint] and centred in an 18dp box.
 */
@Composable
private fun ModMenuLogo(logo: ImageBitmap, tint: Color) = Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
    // The fixed 18dp box keeps the row layout the same whatever MOD_LOGO_SIZE_7 works out to, with
    // the logo centred inside it.
    ModLogo(logo, MOD_LOGO_SIZE_7, tint)
}

/**
 * Card row with a [tooltip] shown above it on hover. It lights up when hovered or [active], but
 * only if [onClick] is set. [label] is the accessible name and defaults to [tooltip]; [content]
 * gets whether the card is lit.
 */
@Composable
fun CardRow(
    modifier: Modifier = Modifier,
    tooltip: String? = null,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    label: String? = tooltip,
    content: @Composable RowScope.(hovered: Boolean) -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    val hovered = hover.hovered
    // Only light up when there's something to click.
    val lit = (hovered || active) && onClick != null
    TooltipBox(tooltip, placement = TooltipPlacement.AboveCenter) {
        // Without onClick the caller's modifier is used unchanged, so the row takes no clicks and
        // the hover interaction source is not attached to it.
        val accBase = onClick?.let { modifier.oneConfigClickable(interactionSource = interaction, onClick = it) } ?: modifier
        val acc = accBase.semantics {
            contentDescription = label ?: ""
            // The Button role is set only for clickable rows, so a static card is not announced as
            // a button.
            if (onClick != null) role = Role.Button
        }
        Row(
            acc,
            // Vertically centre the content inside the card.
            verticalAlignment = Alignment.CenterVertically,
            content = { content(lit) },
        )
    }
}

/**
 * Single-line label using tabular figures (`tnum`), so numbers of the same length take the same
 * width. Clips instead of wrapping. Weight defaults to Medium.
 */
@Composable
fun TabularLabel(
    text: String,
    size: TextUnit,
    color: Color = SocialTextPrimary,
    weight: FontWeight? = FontWeight.Medium,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
) = Text(
    text = text,
    color = color,
    style = OneConfigTheme.typography.body.copy(fontSize = size, fontWeight = weight, fontFeatureSettings = "tnum"),
    textAlign = align,
    maxLines = 1,
    softWrap = false,
    overflow = TextOverflow.Clip,
    modifier = modifier,
)

private val POPUP_EDGE_8 = 10.dp

private val SIDE_GAP_8 = 16.dp

/** Side anchor when [side] is set, otherwise the anchor rising above the trigger. */
@Composable
internal fun rememberToolAnchor(side: Boolean): PopupPositionProvider {
    val d = LocalDensity.current
    val gap = with(d) { SIDE_GAP_8.roundToPx() }
    val margin = with(d) { POPUP_EDGE_8.roundToPx() }
    // Both anchors are built on every call, so the remembered state keeps the same slots whichever
    // side is picked.
    val above = rememberRiseAnchor()
    // Keyed on the pixel values, so a density change rebuilds the side anchor.
    val beside = remember(gap, margin) { SideAnchor(gap, margin) }
    return if (side) beside else above
}

@Composable
internal fun rememberRiseAnchor(gap: Dp = 10.dp, centered: Boolean = false): PopupPositionProvider =
    rememberAnchoredPosition(
        placement = if (centered) Placement.AboveCenter else Placement.AboveStart,
        gap = gap,
    )

@Composable
private fun pauseRootContent(widthPx: Float, scale: Float, screen: OneClientPauseScreen) {
    Box(Modifier.fillMaxSize()) {
        // Read width in CSS pixels, then commit to one layout.
        val cssWidth = widthPx / scale
        // For example, 2400 px at scale 2 is 1200 CSS pixels, which is below 1300 and counts as
        // narrow.
        val narrow = cssWidth < 1300f
        // One progress value from 0 to 1 over 240 ms, shared by the layout and the settings layer
        // so both move in step.
        val away by Motion.animateFloatAsState(
            if (screen.settingsOpen) 1f else 0f,
            tween(240, easing = FastOutSlowInEasing),
        )
        // stepBack wins over classic when both are set.
        when {
            screen.stepBack -> StepBackScreen(
                screen = screen,
                narrow = narrow,
                away = away,
            )
            screen.classic -> ClassicScreen(
                screen = screen,
                narrow = narrow,
                away = away,
            )
            else -> QuickDockScreen(
                screen = screen,
                narrow = narrow,
                away = away,
            )
        }
        // Over the pause layout but under the toasts and Curtain.
        PauseSettingsLayer(
            screen = screen,
            progress = away,
            topInset = if (screen.stepBack) LobbyLayout.navbarHeight else 0.dp,
        )
        // The toast margin is subtracted so toasts land at the lobby top or at 24.dp.
        SocialToastHost(
            Modifier.padding(top = (if (screen.stepBack) LobbyLayout.top else 24.dp) - ToastDefaults.margin),
        )
        PlayTogetherHooks(host = PauseHost)
        // Drawn last, so it covers every earlier child of the Box.
        Curtain()
    }
}

// Sizes the pause content to the measured size (or the constraints before the first
// measurement) and provides the scaled density and root size to the content.
@Composable
private fun BoxWithConstraintsScope.pauseRootLayout(
    screen: OneClientPauseScreen,
    measuredState: MutableState<IntSize>,
) {
    val platformDensity = LocalDensity.current
    val measured = measuredState.value
    val maxWidthPx = maxWidth.value * platformDensity.density
    val maxHeightPx = maxHeight.value * platformDensity.density
    // Before the first measurement the state holds zero, so the constraint size is used instead,
    // converted from dp to px; 800 dp at density 2 gives 1600 px.
    val widthPx = measured.width.takeIf { it > 0 }?.toFloat() ?: maxWidthPx
    val heightPx = measured.height.takeIf { it > 0 }?.toFloat() ?: maxHeightPx
    if (!usableSize(widthPx, heightPx)) return

    // Scale against a 1600x900 reference layout, never below 0.72.
    val layoutScale = max(min(widthPx / 1600f, heightPx / 900f), 0.72f)
    // A 1024x768 px root gives min(0.64, 0.85) = 0.64, raised to 0.72. The Density is rebuilt only
    // when the scale or font scale changes.
    val rootDensity = remember(layoutScale, platformDensity.fontScale) {
        Density(
            density = usableScale(layoutScale),
            fontScale = usableScale(platformDensity.fontScale),
        )
    }
    // Content sees the scaled density, so its dp sizes follow layoutScale.
    CompositionLocalProvider(
        LocalDensity provides rootDensity,
        LocalRootSize provides Size(widthPx, heightPx),
    ) {
        pauseRootContent(widthPx, layoutScale, screen)
    }
}

private fun GraphicsLayerScope.menuRowGraphicsLayer(enabled: Boolean, disabledAlpha: Float) {
    alpha = if (enabled) 1f else disabledAlpha
}

/**
 * Side length, in dp, of image icons in menu entries.
 */
private val MENU_ICON_SIZE_10 = 16.dp

/**
 * Margin handed to popupMaxHeight when capping the popup panel's height.
 */
private val POPUP_EDGE_10 = 12.dp

/**
 * One menu row: a logo-or-glyph icon, the label, and an optional muted detail, with the pill chrome
 * of [rowFrame]. A non-null [dangerInk] tints it as a destructive row, stronger on hover. [enabled]
 * and [disabledAlpha] control whether and how faint a row reads.
 */
@Composable
internal fun MenuRowContent(
    height: Dp,
    dangerInk: Color?,
    hovered: Boolean,
    enabled: Boolean,
    disabledAlpha: Float,
    interaction: MutableInteractionSource,
    label: String,
    onClick: () -> Unit,
    logo: ImageBitmap?,
    ink: Color,
    icon: String,
    size: TextUnit,
    detail: String?,
) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .height(height)
        .then(
            // Destructive rows get liquid glass only on the Liquid Glass theme.
            if (dangerInk == null || !liquidGlassTheme) Modifier
            else Modifier.liquidGlass(socialFieldShape, false),
        )
        .then(
            if (dangerInk == null) Modifier else Modifier.background(
                dangerInk.copy(alpha = if (hovered && enabled) 0.2f else 0.1f),
                socialFieldShape,
            ),
        )
        .rowFrame(false, hovered && enabled)
        // An unavailable row is drawn at reduced opacity.
        .graphicsLayer { alpha = if (enabled) 1f else disabledAlpha }
        .hoverable(interaction)
        .oneConfigClickable(
            label,
            onClick = onClick,
            enabled = enabled,
            showFocusRing = false,
            interactionSource = interaction,
        )
        .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // A non-null logo takes the icon slot in place of the text glyph, so a row never shows both.
    if (logo != null) ModMenuLogo(logo, ink) else PauseGlyph(icon, ink)
    // The weight gives the label all remaining width, pushing any detail to the trailing edge. One
    // line with an ellipsis keeps long labels from changing the fixed row height.
    Text(
        label,
        modifier = Modifier.weight(1f),
        color = ink,
        style = OneConfigTheme.current.typography.body.copy(fontSize = size, fontWeight = FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
    // The detail has no weight, so the Row measures it first at its natural width and the weighted
    // label shrinks to what is left.
    if (detail != null) Text(
        detail,
        color = OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/**
 * Nearest-neighbour sampling (FilterQuality.None) keeps small images sharp when scaled to
 * MENU_ICON_SIZE_10 instead of blurring them.
 */
@Composable
private fun MoreEntryImage(image: ImageBitmap) =
    Image(
        image,
        contentDescription = null,
        modifier = Modifier.size(MENU_ICON_SIZE_10),
        filterQuality = FilterQuality.None,
    )

/** Content of the anchored popup: the panel, capped to the popup's maximum height. */
@Composable
private fun MorePopupContent(
    screen: OneClientPauseScreen,
    routes: Boolean,
    game: Boolean,
    hidden: Set<Int>?,
) {
    // The panel height is capped by popupMaxHeight with POPUP_EDGE_10. focusGroup makes its entries
    // one group for keyboard focus traversal.
    MorePanel(
        screen,
        modifier =
            Modifier
                .heightIn(max = popupMaxHeight(POPUP_EDGE_10))
                .blockPointer()
                .trackScreenFocus()
                .focusGroup(),
        routes = routes,
        game = game,
        hidden = hidden.orEmpty(),
    )
}

@Composable
private fun MorePanelMoreEntry(
    entry: PauseEntry,
    onClose: () -> Unit,
) = MoreEntry(entry, onClose)

@Composable
private fun MorePanelLinkedEntry(
    entry: LinkedModMenus.Entry,
    onClose: () -> Unit,
) = LinkedEntry(entry, onClose)

/**
 * Fixed height of every card row. Content is centred vertically inside it, with 10dp padding on
 * each side and 8dp between items.
 */
private val CARD_ROW_11 = 56.dp

/**
 * The "Mods" entry of the more panel: closes the panel, then runs the integration button's
 * action. The mod menu's logo, when there is one, is drawn in the primary text color.
 */
@Composable
private fun ModsMenuItem(
    close: () -> Unit,
    button: ModIntegrationButton,
    screen: OneClientPauseScreen,
    logo: ImageBitmap?,
) = MenuItem(
    text = "Mods",
    onClick = remember(close, button, screen) {
        {
            // The panel is closed before the button's action runs, so the action never starts
            // while the panel is still open.
            close()
            button.onClick(screen)
        }
    },
    icon = button.icon,
    size = MenuItemSize.Regular,
    info = button.tooltip,
    logo = logo?.let { { ModMenuLogo(it, socialTextPrimary) } },
)

/** A linked mod menu entry of the more panel. */
@Composable
private fun LinkedPauseItem(entry: LinkedModMenus.Entry, close: () -> Unit) = LinkedEntry(entry, close)

/** A pause entry of the more panel. */
@Composable
private fun PausePanelItem(entry: PauseEntry, close: () -> Unit) = MoreEntry(entry, close)

/**
 * The vanilla pause menu entry, hinting at how many elements were left uncaptured.
 */
@Composable
private fun VanillaMenuItem(screen: OneClientPauseScreen) = MenuItem(
    text = "Vanilla pause menu",
    onClick = remember(screen) { screen::openClassic },
    icon = "dots-grid",
    size = MenuItemSize.Regular,
    info = uncapturedHint(screen.capture.uncaptured),
)

/** Glass backdrop applied to the more panel's surface. */
@Composable
private fun moreSurfaceGlass(modifier: Modifier): Modifier = modifier.pauseGlass()

/** The framed, optionally clickable row a card row lays its content out in. */
@Composable
private fun CardRowBody(
    modifier: Modifier,
    lit: Boolean,
    interaction: MutableInteractionSource,
    onClick: (() -> Unit)?,
    clickLabel: String,
    content: @Composable RowScope.(Boolean) -> Unit,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .height(CARD_ROW_11)
        .rowFrame(false, lit, OneConfigTheme.shape(10.dp))
        .hoverable(interactionSource = interaction)
        .then(
            if (onClick != null) {
                // Reuses the hover interaction source, so the row's hover and press states come
                // from one source that the frame and content both see.
                Modifier.oneConfigClickable(
                    label = clickLabel,
                    onClick = onClick,
                    interactionSource = interaction,
                )
            } else {
                // With no click handler the row stays hoverable but not clickable, and the empty
                // Modifier leaves the chain unchanged.
                Modifier
            },
        )
        .padding(horizontal = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = { content(lit) },
)
