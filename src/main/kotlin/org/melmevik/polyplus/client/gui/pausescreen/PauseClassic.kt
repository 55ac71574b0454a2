package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.polyplus.client.gui.socialTextPrimary
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.focusRequester
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.polyplus.client.gui.socialDangerFill
import org.melmevik.polyplus.client.gui.socialDangerLine
import org.melmevik.polyplus.client.gui.socialDangerText
import androidx.compose.foundation.hoverable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.StatusDot
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.graphics.Shape

/** Classic layout of the pause screen, with the customize button in the top-left corner. */
@Composable
internal fun BoxScope.ClassicScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    val open = rememberLive({ PolyPlusPauseConfig.classicOpenAnimation })
    // With the open animation off, revealed stays at 1, so only away fades and warps the screen.
    val revealed = if (open) rememberReveal() else 1f
    // [away]: 0 at rest, towards 1 while the screen leaves. Folded into [reveal] so every
    // reveal-driven effect rides along.
    val reveal = revealed * (1f - away)
    // With motion reduced the menu doesn't rise in.
    val warp = if (Motion.reduced) 0f else (1f - reveal) * 16f
    // Any corner other than TOP_RIGHT places the widgets lower.
    val widgetsUp = rememberLive({ PolyPlusPauseConfig.classicWidgetCorner }) == PauseWidgetCorner.TOP_RIGHT
    val place = rememberPlace()
    val state = rememberPauseState()
    val layout = classicLayout(screen.capture.entries)

    Box(
        // Page-tinted scrim that fades in with the reveal.
        Modifier
            .matchParentSize()
            .graphicsLayer {
                alpha = reveal
            }
            .background(OneConfigTheme.current.pageBackground.copy(alpha = 0.35f)),
    )
    // The widgets are laid out against the full screen's constraints.
    BoxWithConstraints(Modifier.matchParentSize()) {
        classicBoxContent(reveal, warp, screen, narrow, widgetsUp, place, state, layout)
    }
    // Glass backing behind the customize button in the top-left corner.
    Box(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = CLASSIC_MARGIN, top = CLASSIC_MARGIN)
            // [reveal]-scaled from the middle so the panel warps out with the rest of the widgets.
            .graphicsLayer {
                alpha = reveal
                // The warp is in dp, so it is multiplied by density to get pixels; at reveal 0 the
                // panel sits 16dp lower.
                translationY = warp * density
                transformOrigin = TransformOrigin.Center
                // Shrinks from full size down to half as reveal falls, so reveal 0.5 gives a scale
                // of 0.75.
                scaleX = 1f - 0.5f * (1f - reveal)
                scaleY = 1f - 0.5f * (1f - reveal)
            }
            .blockPointer()
            .pauseGlass(12.dp)
            .padding(3.dp),
    ) {
        CustomizeButton(screen)
    }
    // Added after the button, so it stacks above the earlier layers.
    if (screen.moreOpen) {
        MoreDismiss(screen)
    }
    if (screen.customizeOpen) {
        // Added after the widgets and the button, so it stacks above them, and the panel added
        // next stacks above it.
        CustomizeDismiss(screen)
        // Dropped below the customize button.
        PauseCustomizePanel(
            screen,
            Modifier.align(Alignment.TopStart).padding(start = CLASSIC_MARGIN, top = CLASSIC_MARGIN + CLASSIC_CUSTOMIZE_DROP),
        )
    }
}

@Composable
private fun ClassicHeader(title: String, state: PauseState, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title stays on one line and is cut with an ellipsis, so a long title never wraps
        // onto the state line below.
        Text(
            text = title,
            color = socialTextPrimary,
            style = OneConfigTheme.current.typography.title.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        PauseStateLine(state)
    }
}

@Composable
private fun ClassicGrid(screen: OneClientPauseScreen, layout: ClassicLayout) {
    val capture = screen.capture
    Column(
        modifier = Modifier.fillMaxWidth().blockPointer(),
        verticalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Resume is always drawn. Without a captured RESUME entry it falls back to a fixed label,
        // and its click always goes to screen::resume, never to an entry's press.
        val resume = capture.entry(PauseSlot.RESUME)
        // remember(screen) keeps the position callback and click handler as the same objects
        // across recompositions, renewing them only when the screen changes.
        ClassicButton(
            label = resume?.label ?: "Back to Game",
            modifier = Modifier
                .fillMaxWidth()
                // Reports where the resume button ends up on screen.
                .classicGridBounds(screen),
            accent = true,
            onClick = remember(screen) { screen::resume },
        )
        ClassicRow {
            classicGridRow(capture = capture)
        }
        ClassicRow {
            ClassicGridRowOne(layout = layout, screen = screen)
        }
        ClassicRow {
            ClassicGridRowTwo(capture = capture, layout = layout, screen = screen)
        }
        // Quit appears only when the capture has a QUIT entry, and it takes its enabled state,
        // tooltip and action from that entry.
        capture.entry(PauseSlot.QUIT)?.let { quit ->
            ClassicButton(
                label = quit.label,
                modifier = Modifier.fillMaxWidth(),
                enabled = quit.enabled,
                tooltip = quit.tooltip,
                danger = true,
                onClick = quit.press,
            )
        }
    }
}

/** Parent of the buttons, when part is hidden the others FILL its space. */
@Composable
private fun ClassicRow(
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(CLASSIC_BUTTON),
        horizontalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/** A Classic button that fills its share of the row and fires the [entry]'s press; nothing for a null entry. */
@Composable
private fun RowScope.EntryButton(entry: PauseEntry?) {
    // A null entry emits nothing, so it takes neither weight nor a gap, and the remaining buttons
    // split the row.
    entry ?: return
    // Each button has weight 1f, so three buttons each get a third of the width left after gaps,
    // and two get half.
    ClassicButton(
        label = entry.label,
        modifier = Modifier.weight(1f),
        enabled = entry.enabled,
        tooltip = entry.tooltip,
        onClick = entry.press,
    )
}

// The classic layout's row of extra buttons; the hidden overflow goes into the MorePopup.
@Composable
private fun ClassicExtras(screen: OneClientPauseScreen, layout: ClassicLayout) {
    // Collected as state so the Social badge recomposes when groups or invites change.
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()
    val worldInGrid = screen.capture.entry(PauseSlot.WORLD) != null || layout.beside != null
    // Host takes the grid slot only when World does not already fill it and world options are
    // unavailable. Otherwise Host is offered here as an extra.
    val hostInGrid = !worldInGrid && !screen.canWorldOptions
    Row(
        // lays out at its content width instead of being squeezed by its parent
        modifier = Modifier.wrapContentWidth(unbounded = true).blockPointer(),
        horizontalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (screen.online) {
            // unread groups and pending party invites fold into the Social button's badge
            ExtraButton(
                asset("message-chat-circle"), "Social",
                badge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty()),
            ) { screen.openSocial() }
        }
        ExtraButton(asset("diamond-01"), "Wardrobe") { screen.openWardrobe() }
        // World options appears among the extras only when the World slot or the beside slot is in
        // use.
        if (screen.canWorldOptions && worldInGrid) {
            ExtraButton(asset("globe-01"), "World options") { screen.openWorldOptions() }
        }
        if (screen.canHost && !hostInGrid) {
            ExtraButton(asset("log-in-04"), "Host") { screen.openHost() }
        }
        // Mods and More are both shown only when the layout has help entries. An empty list drops
        // both buttons.
        if (layout.help.isNotEmpty()) {
            ExtraButton("settings", "Mods") { screen.openMods() }
            // The popup sits inside this Box so it is anchored at the More button's top-start
            // corner.
            Box(
                modifier = Modifier
                    .focusRequester(rememberMoreTrigger(screen.moreOpen && !screen.moreLinked)),
                contentAlignment = Alignment.TopStart,
            ) {
                ExtraButton(asset("dots-vertical"), "More", active = screen.moreOpen) {
                    toggleMore(screen)
                }
                if (screen.moreOpen) {
                    MorePopup(screen, rememberToolAnchor(false), hidden = layout.hidden)
                }
            }
        }
    }
}

/** "More" button that toggles the MorePopup. */
@Composable
private fun MoreButton(screen: OneClientPauseScreen, layout: ClassicLayout, modifier: Modifier) {
    // The focus trigger is armed only while the popup is open and was not opened as linked.
    Box(
        modifier.focusRequester(rememberMoreTrigger(screen.moreOpen && !screen.moreLinked)),
        contentAlignment = Alignment.TopStart
    ) {
        ClassicButton(
            label = "More",
            modifier = Modifier.fillMaxWidth(),
            onClick = { toggleMore(screen) }
        )
        // The popup sits inside this Box, so it takes the Box's TopStart alignment relative to the
        // button. The language entry is left out, and tools listed in layout.hidden are not shown.
        if (screen.moreOpen) {
            MorePopup(screen, rememberToolAnchor(true), hidden = layout.hidden)
        }
    }
}

/** Opens or closes the More popup. */
private fun toggleMore(screen: OneClientPauseScreen) {
    // Clear the linked flag first so that a click here always leaves the popup unlinked. The focus
    // trigger above then follows moreOpen alone.
    screen.moreLinked = false
    screen.moreOpen = !screen.moreOpen
}

/** A hover-highlighted menu button. [accent] and [danger] restyle it; [enabled] false renders it disabled (no hover highlight, muted text). An optional [tooltip] is shown centered above the button. */
@Composable
private fun ClassicButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
    accent: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    // Hover is ignored while disabled, so a disabled button never highlights.
    val hovered = hover.hovered && enabled
    val shape = OneConfigTheme.shape(10.dp)
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    // Label color per state.
    val ink = when {
        // Accent is checked before danger, so a button with both flags uses the accent label
        // color.
        accent -> OneConfigTheme.current.accentTextColor
        danger -> socialDangerText
        else -> socialTextPrimary
    }
    TooltipBox(
        text = tooltip,
        modifier = modifier,
        placement = TooltipPlacement.AboveCenter,
    ) {
        Box(
        // Fill width, then center the label.
        Modifier
            .fillMaxWidth()
            .hoverTransition(
                hovered = hovered,
                saturate = false,
                enabled = enabled,
            )
            .heightIn(min = 34.dp)
            .background(
                when {
                    // Same order as the label: when both flags are set, the accent fill wins over
                    // the danger fill.
                    accent -> OneConfigTheme.current.accentColor
                    danger -> socialDangerFill
                    else -> OneConfigTheme.current.elevatedSurfaceColor
                },
                shape,
            )
            .border(
                1.dp,
                if (enabled) (if (danger) socialDangerLine else (if (accent) OneConfigTheme.current.accentOutlineColor else OneConfigTheme.current.controlBorderColor)) else OneConfigTheme.current.controlBorderColor,
                shape,
            )
            .clip(shape)
            .hoverMelt(surface = Color.Transparent, hover = Color.Transparent, outline = OneConfigTheme.current.controlBorderColor, hoverOutline = if (danger) socialDangerLine else Color.Transparent, hovered = hovered, innerOutline = if (danger) socialDangerLine else Color.Unspecified)
            .clickable(enabled = enabled, interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the label is dimmed when disabled. The background and border keep full opacity.
        BasicText(
            text = label,
            style = OneConfigTheme.current.typography.rowTitle.copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier.alpha(if (enabled) 1f else disabledAlpha),
        )
    }
}
}

// extras
@Composable
private fun ExtraButton(
    icon: String,
    label: String,
    active: Boolean = false,
    badge: String? = null,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val shape = OneConfigTheme.shape(10.dp)
    // The Box lets the status dot sit over the row's top-right corner instead of taking a slot in
    // the row.
    Box {
        // hover.interactionSource feeds both hoverable and the click modifier, so one hover state
        // drives the frame highlight. Active keeps the frame highlighted without hover. The click
        // label appends the badge, so "Invites" with badge "2" becomes "Invites, 2".
        Row(
            Modifier
                .height(CLASSIC_EXTRA)
                .pauseGlass(radius = 10.dp)
                .rowFrame(false, hovered = hover.hovered || active, shape = shape)
                .hoverable(hover.interactionSource)
                .oneConfigClickable(
                    label = if (badge != null) "$label, $badge" else label,
                    onClick = onClick,
                    interactionSource = hover.interactionSource,
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PauseGlyph(icon, socialTextPrimary, 16.dp)
            Text(label, color = socialTextPrimary, style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium), maxLines = 1)
        }
        // Small accent dot in the top-right corner when there is something pending
        if (badge != null) {
            StatusDot(BadgeTone.Accent, Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp), 8.dp)
        }
    }
}

private val LEFT_MIN = 210f

private val LEFT_MAX = 360f

private val RIGHT_MIN = 240f

private val RIGHT_MAX = 420f

private val GAP = 12f

internal val SOCIAL_COLLAPSED = 52f

private val STACK_MAX = 960f

private val CLASSIC_SCALE = 0.87f

private val CLASSIC_SCREEN_TO_CENTER = 32f

private fun classicExtrasGroups(groupsDelegate: State<List<GroupSummary>>): List<GroupSummary> = groupsDelegate.value

private fun classicExtrasInvites(invitesDelegate: State<List<PartyInvite>>): List<PartyInvite> = invitesDelegate.value

private fun classicScreenFade(reveal: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = reveal
}

private fun classicScreenFadeAndRise(
    reveal: Float,
    rise: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = reveal
    // Multiplying by density turns rise from dp into pixels, the unit translationY uses.
    graphicsLayer.translationY = rise * graphicsLayer.density
}

private fun classicScreenFadeAndSlide(
    reveal: Float,
    widgetsUp: Boolean,
    rise: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    // Alpha follows reveal directly, so the layer fades in while it slides.
    graphicsLayer.alpha = reveal
    // When widgetsUp is true the offset is negated, so the layer slides up instead of down. For
    // example, rise 8 at density 2 gives -16 px up or 16 px down.
    graphicsLayer.translationY = (if (widgetsUp) -rise else rise) * graphicsLayer.density
}

private val CLASSIC_WIDTH = 340.dp

private val CLASSIC_BUTTON = 36.dp

private val CLASSIC_GAP = 8.dp

private val CLASSIC_EXTRAS_GAP = 16.dp

private val CLASSIC_EXTRA = 48.dp

private val CLASSIC_TITLE = 28.dp

private val CLASSIC_MARGIN = 10.dp

/**
 * How far below the widget column the customize button hangs, as a fraction of the
 * narrow-window widget width; the column reserves this much below itself.
 */
private val CLASSIC_CUSTOMIZE_DROP = pauseWidgetWidth(narrow = true) * 0.55f

/** Places the column with a short reveal fade, rising gently into place. */
private fun fadeAndRise(reveal: Float, rise: Float, layer: GraphicsLayerScope) {
    layer.alpha = reveal
    // rise is in dp and is scaled by density to pixels. A positive rise lowers the layer, so it
    // rises into place as rise reaches zero.
    layer.translationY = rise * layer.density
}

/** Reports the laid-out bounds in root coordinates to the screen as its resume bounds. */
private fun Modifier.classicGridBounds(screen: OneClientPauseScreen): Modifier =
    onGloballyPositioned { screen.resumeBounds = it.boundsInRoot() }

@Suppress("LongParameterList")
@Composable
private fun BoxWithConstraintsScope.classicBoxContent(
    reveal: Float,
    rise: Float,
    screen: OneClientPauseScreen,
    narrow: Boolean,
    widgetsUp: Boolean,
    place: PausePlace,
    state: PauseState,
    layout: ClassicLayout,
) {
    // Total height of the title, five button rows with their gaps and the extras row; the
    // block is centred vertically but kept at least a margin away from the top.
    val block = CLASSIC_TITLE + CLASSIC_BUTTON * 5 +
        CLASSIC_GAP * 4 + CLASSIC_EXTRAS_GAP + CLASSIC_EXTRA

    // The block totals 28 + 5×36 + 4×8 + 16 + 48 = 304dp. A 400dp-tall box gives top = 48dp. A
    // 300dp box would give −2dp, which is clamped to 10dp, so the block overflows downward
    // instead.
    val top = ((maxHeight - block) / 2).coerceAtLeast(CLASSIC_MARGIN)

    // Title + grid + extras move as one block: the reveal fade/rise is applied to the
    // whole column.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = top)
            .width(CLASSIC_WIDTH)
            .graphicsLayer { fadeAndRise(reveal, rise, this) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ClassicHeader(place.title, state, Modifier.height(CLASSIC_TITLE))
        // The block height assumes this grid's rows and gaps; if the grid's height changes, block
        // must change too or the centring drifts.
        ClassicGrid(screen, layout)
        Spacer(Modifier.height(CLASSIC_EXTRAS_GAP))
        ClassicExtras(screen, layout)
    }

    // Overlaid sibling: pinned to the placement's corner at fixed insets, so the grid
    // column above never shifts when its height changes.
    val widgetWidth = pauseWidgetWidth(narrow)
    // Height between both margins, less the customize button's drop when the widgets sit
    // at the bottom.
    val widgetHeight = (maxHeight - CLASSIC_MARGIN * 2 - (if (widgetsUp) 0.dp else CLASSIC_CUSTOMIZE_DROP)).coerceAtLeast(0.dp)
    // Widgets pin to the top-right when up and to the bottom-left otherwise.
    val widgetCorner = if (widgetsUp) Alignment.TopEnd else Alignment.BottomStart
    // Only the two edges touching the chosen corner get a margin; the others stay at zero.
    val widgetTopInset = if (widgetsUp) CLASSIC_MARGIN else 0.dp
    val widgetBottomInset = if (widgetsUp) 0.dp else CLASSIC_MARGIN
    val widgetStartInset = if (widgetsUp) 0.dp else CLASSIC_MARGIN
    val widgetEndInset = if (widgetsUp) CLASSIC_MARGIN else 0.dp
    PauseWidgetColumn(
        screen,
        widgetWidth,
        widgetHeight,
        Modifier
            .align(widgetCorner)
            .padding(
                start = widgetStartInset,
                top = widgetTopInset,
                end = widgetEndInset,
                bottom = widgetBottomInset,
            )
            .graphicsLayer { fadeAndRise(reveal, if (widgetsUp) 0f else rise, this) }
            .blockPointer(),
    )
}

// === Button grid =========================================================================

/** One row of the grid: the advancements and stats entries. */
@Composable
private fun RowScope.classicGridRow(capture: PauseCapture) {
    // Advancements comes first in the row, then stats.
    EntryButton(capture.entry(PauseSlot.ADVANCEMENTS))
    EntryButton(capture.entry(PauseSlot.STATS))
}

// Help entries fill the first row when there are any; otherwise Mods and More share it.
@Composable
private fun RowScope.ClassicGridRowOne(layout: ClassicLayout, screen: OneClientPauseScreen) {
    if (layout.help.isNotEmpty()) {
        for (entry in layout.help) {
            EntryButton(entry)
        }
        // Returning here keeps Mods and More out of the row whenever any help entry exists, so the
        // two sets never share it.
        return
    }

    ClassicButton(
        "Mods", Modifier.weight(1f),
        onClick = remember(screen) { screen::openMods },
    )
    MoreButton(screen, layout, Modifier.weight(1f))
}

@Composable
private fun RowScope.ClassicGridRowTwo(
    capture: PauseCapture,
    layout: ClassicLayout,
    screen: OneClientPauseScreen,
) {
    EntryButton(capture.entry(PauseSlot.OPTIONS))

    // The captured world entry, else the layout's beside entry, else world options or hosting.
    val middle = capture.entry(PauseSlot.WORLD) ?: layout.beside
    // With no else branch, a row with no middle entry and neither world options nor hosting
    // available holds only the Options entry.
    when {
        middle != null -> EntryButton(middle)
        screen.canWorldOptions -> ClassicButton(
            "World options", Modifier.weight(1f),
            onClick = remember(screen) { screen::openWorldOptions },
        )
        screen.canHost -> ClassicButton(
            PauseWorldAccess.hostLabel, Modifier.weight(1f),
            onClick = remember(screen) { screen::openHost },
        )
    }
}

private fun GraphicsLayerScope.ClassicButtonAlpha(enabled: Boolean, disabledAlpha: Float) {
    alpha = if (enabled) 1f else disabledAlpha
}

// Content of the classic button: its label over the glass, accent or danger background.
@Composable
private fun ClassicButtonContent(
    label: String,
    ink: Color,
    accent: Boolean,
    danger: Boolean,
    enabled: Boolean,
    disabledAlpha: Float,
    onClick: () -> Unit,
    shape: Shape,
    lit: Boolean,
    interaction: MutableInteractionSource,
) {
    // Order matters: the disabled alpha layer fades only what comes after it in the chain, so the
    // backgrounds above it stay at full opacity. Hover and click share the caller's interaction
    // source. Padding comes after the click, so the 12dp insets still take clicks. Danger tint
    // doubles from 0.10 to 0.20 alpha when lit.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CLASSIC_BUTTON)
            .then(if (accent) Modifier.clip(shape).background(OneConfigTheme.accent, shape) else Modifier.pauseGlass(10.dp))
            .then(if (danger) Modifier.background(socialDangerText.copy(alpha = if (lit) 0.20f else 0.10f), shape) else Modifier)
            .rowFrame(false, lit, shape)
            .graphicsLayer { alpha = if (enabled) 1f else disabledAlpha }
            .hoverable(interaction)
            .oneConfigClickable(label, onClick, enabled = enabled, ripple = false, interactionSource = interaction)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A long label is cut with an ellipsis on one line, never wrapping past the fixed button
        // height.
        Text(
            text = label,
            color = ink,
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * A menu button's hover change, declared in no part: it grows a little while [hovered] (and
 * [enabled]); with [saturate], its colours are muted until then.
 */
private fun Modifier.hoverTransition(hovered: Boolean, saturate: Boolean = true, enabled: Boolean = true): Modifier = composed {
    val t by animateFloatAsState(if (hovered && enabled) 1f else 0f)
    val grown = graphicsLayer { scaleX = 1f + 0.02f * t; scaleY = 1f + 0.02f * t }
    if (!saturate) grown else grown.drawWithContent {
        val paint = Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.6f + 0.4f * t) }) }
        drawIntoCanvas { canvas ->
            canvas.saveLayer(size.toRect(), paint)
            drawContent()
            canvas.restore()
        }
    }
}

/**
 * A menu button's surface and outline, declared in no part: [surface] and [outline] melt into [hover]
 * and [hoverOutline] while [hovered]; a specified [innerOutline] is drawn one pixel inside.
 */
private fun Modifier.hoverMelt(
    surface: Color,
    hover: Color,
    outline: Color,
    hoverOutline: Color,
    hovered: Boolean,
    innerOutline: Color = Color.Unspecified,
): Modifier = composed {
    val t by animateFloatAsState(if (hovered) 1f else 0f)
    background(lerp(surface, hover, t)).border(1.dp, lerp(outline, hoverOutline, t)).drawBehind {
        if (innerOutline.isSpecified) {
            val inset = 1.dp.toPx()
            drawRect(innerOutline, Offset(inset, inset), Size(size.width - 2 * inset, size.height - 2 * inset), style = Stroke(1.dp.toPx()))
        }
    }
}
