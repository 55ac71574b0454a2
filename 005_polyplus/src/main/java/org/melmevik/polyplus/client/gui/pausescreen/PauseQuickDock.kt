/*
 * Lays out the pause screen's quick dock. A full-screen backdrop closes the More popup or resumes
 * the game. A bottom-centred column holds a hint row and a row of action tiles, a widget column
 * sits in a configured corner, and a customize button sits top-left with its panel below. Every
 * piece shares the reveal factor and rise offset computed in QuickDockScreen, so they all fade
 * together: the dock slides in from below and the top pieces from above. Tiles are built by
 * DockItem over DockTile and DockGlyphLabel, and blockPointer keeps presses on raised pieces from
 * acting as backdrop clicks.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.minecraft.class_310

import org.melmevik.compose.host.controller.focusWhenShown
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.a11y.notFocusable
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ButtonDefaults
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.KeyCap
import org.melmevik.design.ui.components.StatusDot
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.lobbyshell.InviteButton
import org.melmevik.polyplus.client.gui.lobbyshell.PartyInviteCards
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Dock row height; the 56dp tiles centre inside it, leaving 8dp above and below.
 */
private val DOCK_HEIGHT = 72.dp
/**
 * Inset from the window edges for the customize button and the widget column; the customize
 * panel's top offset builds on it.
 */
private val CARD_MARGIN = 20.dp

// Height the top-corner tools card leaves free for the dock below it.
private val DOCK_RESERVE = 142.dp
/**
 * Default tile width, and also the minimum width when DockTile is given a null width.
 */
private val DOCK_ITEM_WIDTH = 64.dp
/**
 * Slide distance at zero reveal. The graphicsLayer blocks multiply it by density, so it behaves as
 * dp.
 */
private const val RISE_PIXELS = 24f
/**
 * HUD strip height in game GUI pixels. Times the GUI scale it gives physical pixels, for example
 * 48 at scale 2 gives 96 px, which toDp then converts.
 */
private const val HUD_GUI_PIXELS = 48
/**
 * Tile height, shared by every DockTile regardless of content.
 */
private val DOCK_ITEM_HEIGHT = 56.dp
/**
 * Vertical offset from the top margin to where the customize panel starts. The bottom-corner
 * widget cap also subtracts it.
 */
private val CUSTOMIZE_DROP = 46.dp

// Current GUI scale factor of the game window.
private fun guiScale(): Int = class_310.method_1551().method_22683().method_4495()

@Composable
fun BoxScope.QuickDockScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    // The entry reveal is scaled down by away, so away = 1 hides everything. For example, a full
    // reveal of 1 with away 0.25 gives 0.75.
    val reveal = rememberReveal() * (1f - away)
    // Under reduced motion the pieces only fade. Otherwise a reveal of 0.75 gives a rise of (1 -
    // 0.75) × 24 = 6.
    val rise = if (Motion.reduced) 0f else (1f - reveal) * RISE_PIXELS
    val place = rememberPlace()
    // Pause state read once here and passed to PauseStateLine in the hint row.
    val state = rememberPauseState()
    // Height of the HUD strip in dp; the dock lifts clear of it.
    val guiPx = with(LocalDensity.current) { (HUD_GUI_PIXELS * guiScale()).toDp() }

    // These three flows are collected as state, so the dock recomposes whenever the party, groups
    // or invites change.
    val party by PartyRepository.party.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()

    // Backdrop click target, composed first so everything after it draws on top. It has no label
    // or indication, and a click closes an open More popup before it ever resumes.
    Box(
        Modifier
            .fillMaxSize()
            .notFocusable()
            .control(
                label = null,
                onClick = {
                    if (screen.moreOpen) screen.moreOpen = false else screen.resume()
                },
                highlight = false,
                indication = null,
            ),
    )

    // End alignment right-aligns children, so the hint row overrides it with CenterHorizontally.
    // The graphicsLayer fades the column with reveal and pushes it down by rise.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            // The HUD strip plus a 12dp gap below the dock.
            .padding(bottom = guiPx + 12.dp)
            .graphicsLayer { alpha = reveal; translationY = rise * density },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The key-cap hint leads, followed by the current game state line.
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .blockPointer()
                .height(30.dp)
                .pauseGlass(8.dp)
                .padding(start = 6.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Key-cap hint for the resume key, paired with the caption beside it.
            KeyCap("Esc")
            Text(
                "or click anywhere to resume",
                style = PolyTheme.current.typography.small,
                color = PolyTheme.current.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Divider(modifier = Modifier.height(14.dp), vertical = true)
            // Current game state, fed by the state remembered at the top of QuickDockScreen.
            PauseStateLine(state)
        }

        // Main dock row. On narrow windows the gaps between tiles shrink from 4dp to 2dp.
        Row(
            modifier = Modifier
                .blockPointer()
                .height(DOCK_HEIGHT)
                .pauseGlass()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (narrow) 2.dp else 4.dp),
        ) {
            // Party controls lead the dock while in a party or online.
            if (party != null || screen.online) {
                // The party cluster can show with no party at all: when online and partyless, only
                // the invite controls appear.
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The local player's head and voice buttons need a non-null party, so they
                    // show only while in one.
                    party?.let { party ->
                        val localUuid = ClientPlatform.localPlayerUuid()
                        PlayerHead(uuid = localUuid, size = 30.dp, modifier = Modifier, shape = headShape(30.dp))
                        VoiceButtons(party)
                    }
                    if (screen.online) {
                        InviteButton(party)
                        // Incoming party invite cards, rendered through PauseHost.
                        PartyInviteCards(PauseHost)
                    }
                }
                // This rule is emitted only with the cluster, so a dock without it starts directly
                // with Resume.
                DockRule()
            }
            // Resume is the focused primary; its second line names the place
            // it returns to.
            DockResume(screen, place.title, narrow)
            // Separates Resume from the navigation tiles that follow.
            DockRule()

            // Social shows only when online. socialDotLabel gets two flags, any unread group and
            // any pending invite. A non-null result draws the dot and is appended to the tile's
            // accessible label.
            if (screen.online) {
                DockItem(
                    glyph = asset("message-chat-circle"),
                    label = "Social",
                    badge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty()),
                ) { screen.openSocial() }
            }
            // Wardrobe and Mods are always present, unlike the conditional tiles around them.
            DockItem(glyph = asset("diamond-01"), label = "Wardrobe") { screen.openWardrobe() }
            DockItem(glyph = "settings", label = "Mods") { screen.openMods() }
            // The Options tile appears only when the capture has an OPTIONS entry. Its glyph,
            // enabled state and press handler all come from that entry.
            screen.capture.entry(PauseSlot.OPTIONS)?.let { options ->
                DockItem(glyph = options.glyph, label = "Options", enabled = options.enabled, onClick = options.press)
            }
            if (screen.canWorldOptions) {
                // World options is wider at 88dp so its two-word caption fits.
                DockItem(glyph = asset("globe-01"), label = "World options", itemWidth = 88.dp) {
                    screen.openWorldOptions()
                }
            }
            // The WORLD slot's caption comes from its captured entry rather than a fixed string.
            screen.capture.entry(PauseSlot.WORLD)?.let { entry ->
                DockItem(glyph = asset("users-01"), label = entry.label, itemWidth = 88.dp, enabled = entry.enabled, onClick = entry.press)
            }
            if (screen.canHost) {
                DockItem(glyph = asset("log-in-04"), label = "Host") { screen.openHost() }
            }
            // A focus requester tied to moreOpen, attached to the box wrapping the More tile, so
            // focus can land on the tile when the popup's state changes.
            val moreFocus = rememberMoreTrigger(screen.moreOpen)
            Box(modifier = Modifier.focusRequester(moreFocus)) {
                DockItem(
                    glyph = asset("dots-vertical"),
                    label = "More",
                    active = screen.moreOpen,
                ) {
                    screen.moreLinked = false
                    screen.moreOpen = !screen.moreOpen // toggle
                }
                if (screen.moreOpen) {
                    // The popup is composed inside the tile's box only while moreOpen is set.
                    // Clearing the flag from the backdrop or the tile therefore removes it.
                    MorePopup(screen, rememberRiseAnchor(invertX = true), bottomAnchored = true)
                }
            }
            DockRule()
            // A relabelled QUIT entry keeps its own label. Otherwise the caption is "Quit" in
            // singleplayer and "Leave" elsewhere, and danger tints the glyph only on hover.
            screen.capture.entry(PauseSlot.QUIT)?.let { quit ->
                DockItem(
                    glyph = quit.glyph,
                    label = if (quit.relabelled) quit.label else if (PauseWorldAccess.singleplayer) "Quit" else "Leave",
                    enabled = quit.enabled,
                    onClick = quit.press,
                    danger = true,
                )
            }
        }
    }

    // Composed after the dock, so the widget column draws above the dock where they overlap.
    ToolsCard(screen, narrow, reveal, rise)

    // The customize button sits top-left; its panel drops below it.
    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = CARD_MARGIN, top = CARD_MARGIN)
            .graphicsLayer { alpha = reveal; translationY = -rise * density }
            .blockPointer()
            .pauseGlass(12.dp)
            .padding(3.dp),
    ) {
        // The customize button sits in a 3dp-padded glass frame that slides up by rise, the
        // opposite direction to the dock.
        CustomizeButton(screen)
    }
    // The dismiss layer is emitted before the panel so the panel draws above it.
    if (screen.customizeOpen) {
        CustomizeDismiss(screen)
        // The panel's top sits at 20 + 46 = 66dp, just below the customize button.
        PauseCustomizePanel(
            screen,
            Modifier.align(Alignment.TopStart).padding(start = CARD_MARGIN, top = CARD_MARGIN + CUSTOMIZE_DROP),
        )
    }
}

// Widget column pinned to the configured corner; its height caps to the room
// left beside the dock or the customize button.
@Composable
private fun BoxScope.ToolsCard(screen: OneClientPauseScreen, narrow: Boolean, reveal: Float, rise: Float) {
    // Same HUD-strip height as in QuickDockScreen, recomputed here for the top-corner cap.
    val guiPx = with(LocalDensity.current) { (HUD_GUI_PIXELS * guiScale()).toDp() }
    val width = pauseWidgetWidth(narrow)
    // Only TOP_RIGHT counts as a top corner; every other setting places the column bottom-left.
    val topCorner = rememberLive { PolyPlusPauseConfig.compactWidgetCorner } == PauseWidgetCorner.TOP_RIGHT
    BoxWithConstraints(modifier = Modifier.matchParentSize()) {
        // Example with maxHeight 600dp and guiPx 96dp: the top corner gives 600 - 20 - 96 - 142 =
        // 342dp. The bottom corner gives 600 - 40 - 46 = 514dp.
        val cap = if (topCorner) maxHeight - CARD_MARGIN - guiPx - DOCK_RESERVE
        else maxHeight - CARD_MARGIN * 2 - CUSTOMIZE_DROP
        // Very short windows make the cap negative, so it is clamped to zero before reaching
        // PauseWidgetColumn.
        val reserve = cap.coerceAtLeast(0.dp)
        // Padding applies only on the two edges the column hugs. The top corner slides down into
        // place and the bottom corner slides up, each mirroring its nearest edge.
        PauseWidgetColumn(
            screen,
            width,
            reserve,
            Modifier
                .align(if (topCorner) Alignment.TopEnd else Alignment.BottomStart)
                .padding(
                    start = if (topCorner) 0.dp else CARD_MARGIN,
                    top = if (topCorner) CARD_MARGIN else 0.dp,
                    end = if (topCorner) CARD_MARGIN else 0.dp,
                    bottom = if (topCorner) 0.dp else CARD_MARGIN,
                )
                .graphicsLayer { alpha = reveal; translationY = (if (topCorner) -rise else rise) * density }
                .blockPointer(),
        )
    }
}

@Composable
private fun DockRule() {
    // A 40dp divider, shorter than the 72dp dock so it never touches the glass edges.
    Divider(modifier = Modifier.height(40.dp), vertical = true)
}

// Resume tile: the primary action, with the place it returns to beneath.
@Composable
private fun DockResume(screen: OneClientPauseScreen, where: String, narrow: Boolean) {
    val shape = PolyTheme.shape(12.dp)
    val ink = PolyTheme.current.accentTextColor
    // Resume takes focus when shown and records its root bounds on every layout into
    // screen.resumeBounds. Clicks and focus styling come from control with the lift variant.
    Column(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .width(if (narrow) 128.dp else 168.dp) // resume is the focused primary: wide enough for the full name
            .height(56.dp)
            .focusWhenShown(true)
            .onGloballyPositioned { screen.resumeBounds = it.boundsInRoot() }
            .clip(shape)
            .background(PolyTheme.accent)
            .control(
                label = "Resume",
                onClick = screen::resume,
                shape = shape,
                variant = ButtonDefaults.lift,
            ),
        // Tight line spacing keeps both lines inside the tile's height.
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both lines use the accent ink so they read against the accent background.
        Text(
            "Resume",
            color = ink,
            style = PolyTheme.current.typography.title.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The place name is dimmed to 80% ink and clipped to one line, so long names end in an
        // ellipsis.
        Text(
            where,
            color = ink.copy(alpha = 0.8f),
            style = PolyTheme.current.typography.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A glyph-and-caption tile. With a badge, the accessible label becomes something like "Social,
 * <badge>" while the visible caption stays plain.
 */
@Composable
private fun DockItem(
    glyph: String,
    label: String,
    itemWidth: Dp = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    danger: Boolean = false,
    badge: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) =
    // Badged items read the badge in their label too.
    DockTile(badge?.let { "$label, $it" } ?: label, itemWidth, active = active, onClick = onClick, enabled = enabled) { hot ->
        DockGlyphLabel(label, hot || active) {
            // The danger red shows only while hovered; at rest a danger tile looks like the
            // others.
            PauseGlyph(glyph, if (danger && hot) socialDangerText else socialTextPrimary, 20.dp)
        }
        if (badge != null) {
            // Badge dot pinned near the tile's top-right corner, pulled 14dp in and 8dp down.
            StatusDot(BadgeTone.Accent, Modifier.align(Alignment.TopEnd).offset(x = (-14).dp, y = 8.dp), 8.dp)
        }
    }

// A fixed-height dock tile; its frame lights up on hover while it is live.
@Composable
private fun DockTile(
    label: String,
    itemWidth: Dp? = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)?,
    icon: @Composable BoxScope.(hot: Boolean) -> Unit,
) {
    // One interaction source is shared by hoverable and control, so hover and press tracking
    // agree.
    val hovers = rememberHoverState()
    val interaction = hovers.interactionSource
    val hot = hovers.hovered
    // A tile without a click handler, or a disabled one, gets no control and no hover frame. Only
    // enabled also sets the alpha.
    val live = enabled && onClick != null
    val disabledAlpha = PolyTheme.current.disabledAlpha
    // A null width lets the tile grow with its content, never narrower than the default width.
    Box(
        modifier = Modifier
            .then(if (itemWidth != null) Modifier.width(itemWidth) else Modifier.widthIn(min = DOCK_ITEM_WIDTH))
            .height(DOCK_ITEM_HEIGHT)
            .rowFrame(active = false, hot = hot && live, shape = PolyTheme.shape(12.dp))
            .graphicsLayer { alpha = if (enabled) 1f else disabledAlpha }
            .hoverable(interaction)
            .then(if (live && onClick != null) Modifier.control(
                label,
                onClick = onClick,
                highlight = false,
                interactionSource = interaction,
            ) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The icon receives raw hover, so a disabled tile's caption still brightens on hover even
        // though its frame does not.
        icon(hot)
        // The hairline rests at the tile's foot so the content centres clean.
        if (active) {
            // A short accent bar marking the active tile, as More is while its popup is open.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter)
                    .width(18.dp)
                    .height(2.dp)
                    .background(PolyTheme.accent),
            )
        }
    }
}

// Glyph over its caption.
@Composable
private fun DockGlyphLabel(label: String, hot: Boolean, glyph: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        glyph()
        // The caption stays muted unless the tile is hovered or active.
        Text(
            label,
            color = if (hot) socialTextPrimary else PolyTheme.current.mutedText,
            style = PolyTheme.current.typography.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Consumes presses so they don't fall through to the backdrop.
fun Modifier.blockPointer(): Modifier = pointerInput(Unit) {
    // pointerInput is keyed on Unit, so this loop starts once and runs until the modifier leaves
    // composition, which cancels it.
    while (true) {
        val event = awaitPointerEventScope { awaitPointerEvent() }
        // Only changes with a pointer down are consumed, so hover movement still reaches tiles
        // beneath.
        event.changes.forEach { if (it.pressed) it.consume() }
    }
}
