/*
 * Draws the pause screen's bottom dock, with a resume hint row above it, over a full-screen
 * backdrop that resumes the game when clicked, plus a tools card in a chosen corner and a
 * customize button at the top left. QuickDockScreen reads party, group and invite flows, along
 * with the flags and capture entries on OneClientPauseScreen, to decide which dock items appear.
 * Each panel fades and slides in from the same reveal value. blockPointer keeps clicks on the
 * panels from reaching the backdrop. DockItem builds each button on top of DockTile and
 * DockGlyphLabel.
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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.minecraft.class_310

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.KeyCap
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.StatusDot
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.InviteButton
import org.melmevik.polyplus.client.gui.lobbyshell.PartyInviteCards
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Height kept clear above the bottom edge, in GUI pixels; it is multiplied by guiScale() and
 * converted to dp to give the dock's bottom lift.
 */
private const val HUD_GUI_PIXELS = 48

private val DOCK_HEIGHT = 72.dp

private val CARD_MARGIN = 20.dp

/**
 * Vertical space subtracted from the tools card's room when it sits top-right, so the card stops
 * above the dock.
 */
private val DOCK_RESERVE = 142.dp

private val DOCK_ITEM_WIDTH = 64.dp

private val DOCK_ITEM_HEIGHT = 56.dp

/**
 * Slide distance at zero reveal; it is multiplied by density inside graphicsLayer, so it acts per
 * dp rather than per raw pixel.
 */
private const val RISE_PIXELS = 24f

/**
 * Offset from the top margin down to the customize panel, placing the panel below the customize
 * button.
 */
private val CUSTOMIZE_DROP = 46.dp

/**
 * Result of the method_1551/method_22683/method_4495 chain converted with toInt, used only to
 * multiply HUD_GUI_PIXELS.
 */
private fun guiScale(): Int = class_310.method_1551().method_22683().method_4495().toInt()

@Composable
internal fun BoxScope.QuickDockScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    // A nonzero away fades everything out again: with reveal 1 and away 0.25 this gives 0.75.
    val reveal = rememberReveal() * (1f - away)
    // Example: reveal 0.5 gives rise 12, which is 24 px at density 2; with reduced motion the
    // panels only fade.
    val rise = if (Motion.reduced) 0f else (1f - reveal) * RISE_PIXELS
    val place = rememberPlace()
    val state = rememberPauseState()
    // Example: guiScale 3 gives 144 px, which is 72 dp at density 2, so the dock's bottom padding
    // is 84 dp.
    val lift = with(androidx.compose.ui.platform.LocalDensity.current) { (HUD_GUI_PIXELS * guiScale()).toDp() }
    val party by PartyRepository.party.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()

    // Clicking the backdrop closes the "More" popup first, otherwise resumes the game.
    Box(
        Modifier
            .fillMaxSize()
            .notFocusable()
            .oneConfigClickable(
                label = null,
                onClick = {
                    if (screen.moreOpen) {
                        screen.moreOpen = false
                    } else {
                        screen.resume()
                    }
                },
                highlight = false,
                role = null,
            ),
    )

    // Declared after the backdrop so it draws on top of it; the hint row and the dock stack
    // bottom-up above the lifted HUD area.
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = lift + 12.dp)
            .graphicsLayer {
                alpha = reveal
                // Positive rise pushes the dock down, so it slides up into place as reveal grows.
                translationY = rise * density
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            Modifier
                .align(Alignment.CenterHorizontally)
                .blockPointer()
                .height(30.dp)
                .pauseGlass(8.dp)
                .padding(start = 6.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeyCap("Esc")
            Text(
                "or click anywhere to resume",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Divider(vertical = true, modifier = Modifier.height(14.dp))
            PauseStateLine(state)
        }
        // The item row; its contents depend on online state, party membership and the capture
        // entries, so its width varies.
        Row(
            Modifier
                .blockPointer()
                .height(DOCK_HEIGHT)
                .pauseGlass()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (narrow) 2.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A local copy, because a property read through `by` delegation cannot be smart-cast
            // after the null check.
            val current = party
            // The party cluster and its trailing rule are shown when in a party or online. The
            // head and voice buttons need a party. The invite controls need online and receive
            // current even when it is null.
            if (current != null || screen.online) {
                Row(
                    Modifier.padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (current != null) {
                        PlayerHead(
                            ClientPlatform.localPlayerUuid(),
                            30.dp,
                            Modifier,
                            shape = headShape(30.dp),
                        )
                        VoiceButtons(current)
                    }
                    if (screen.online) {
                        InviteButton(current)
                        PartyInviteCards(PauseHost)
                    }
                }
                DockRule()
            }
            // The line under Resume comes from place.title.
            DockResume(screen, place.title, narrow)
            DockRule()
            if (screen.online) {
                DockItem(
                    asset("message-chat-circle"),
                    "Social",
                    badge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty()),
                    onClick = screen::openSocial,
                )
            }
            DockItem(asset("diamond-01"), "Wardrobe", onClick = screen::openWardrobe)
            // Options, world and quit buttons come from capture entries; when an entry is null,
            // its button is left out entirely.
            val options = screen.capture.entry(PauseSlot.OPTIONS)
            if (options != null) {
                DockItem(options.glyph, "Options", enabled = options.enabled, onClick = options.press)
            }
            if (screen.canWorldOptions) {
                DockItem(asset("globe-01"), "World options", width = 88.dp, onClick = screen::openWorldOptions)
            }
            // The lambda parameter is the WORLD capture entry; its label and enabled state are
            // used as given.
            screen.capture.entry(PauseSlot.WORLD)?.let { party ->
                DockItem(
                    asset("users-01"),
                    party.label,
                    width = 88.dp,
                    enabled = party.enabled,
                    onClick = party.press,
                )
            }
            if (screen.canHost) {
                DockItem(asset("log-in-04"), "Host", onClick = screen::openHost)
            }
            // TopStart alignment anchors MorePopup to the More tile's corner; the focus requester
            // is rebuilt from the current moreOpen value.
            Box(Modifier.focusRequester(rememberMoreTrigger(screen.moreOpen)), contentAlignment = Alignment.TopStart) {
                DockItem(
                    asset("dots-vertical"),
                    "More",
                    active = screen.moreOpen,
                    onClick = {
                        screen.moreLinked = false
                        screen.moreOpen = !screen.moreOpen
                    },
                )
                if (screen.moreOpen) MorePopup(screen, rememberRiseAnchor())
            }
            DockRule()
            screen.capture.entry(PauseSlot.QUIT)?.let {
                DockItem(
                    it.glyph,
                    if (it.relabelled) it.label else if (PauseWorldAccess.singleplayer) "Quit" else "Leave",
                    danger = true,
                    enabled = it.enabled,
                    onClick = it.press,
                )
            }
        }
    }
    // Placed after the dock so it draws above the backdrop and receives the same reveal and rise.
    ToolsCard(screen, narrow, reveal, rise)
    Box(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = CARD_MARGIN, top = CARD_MARGIN)
            .graphicsLayer {
                alpha = reveal
                // Negated rise makes the top-left button slide down from above, the opposite of
                // the dock.
                translationY = -rise * density
            }
            .blockPointer()
            .pauseGlass(12.dp)
            .padding(3.dp),
    ) {
        CustomizeButton(screen)
    }
    // The dismiss layer comes before the panel so that the panel stacks above it; the panel sits
    // 66 dp from the top, which is CARD_MARGIN plus CUSTOMIZE_DROP.
    if (screen.customizeOpen) {
        CustomizeDismiss(screen)
        PauseCustomizePanel(
            screen,
            Modifier
                .align(Alignment.TopStart)
                .padding(start = CARD_MARGIN, top = CARD_MARGIN + CUSTOMIZE_DROP),
        )
    }
}

@Composable
private fun BoxScope.ToolsCard(screen: OneClientPauseScreen, narrow: Boolean, reveal: Float, rise: Float) {
    val lift = with(androidx.compose.ui.platform.LocalDensity.current) { (HUD_GUI_PIXELS * guiScale()).toDp() }
    val width = pauseWidgetWidth(narrow)
    // A TOP_RIGHT corner setting puts the card at the top right; any other value puts it at the
    // bottom left.
    val top = rememberLive { PolyPlusPauseConfig.compactWidgetCorner } == PauseWidgetCorner.TOP_RIGHT
    BoxWithConstraints(Modifier.matchParentSize()) {
        // Example: with maxHeight 600 dp and lift 72 dp, the top placement gets 600-20-72-142 =
        // 366 dp and the bottom placement gets 600-40-46 = 514 dp; a negative result becomes 0
        // when passed on.
        val room = if (top) {
            maxHeight - CARD_MARGIN - lift - DOCK_RESERVE
        } else {
            maxHeight - CARD_MARGIN * 2 - CUSTOMIZE_DROP
        }
        // Margins are applied only on the two edges that meet the chosen corner.
        Modifier
            .align(if (top) Alignment.TopEnd else Alignment.BottomStart)
            .padding(
                start = if (top) 0.dp else CARD_MARGIN,
                top = if (top) CARD_MARGIN else 0.dp,
                end = if (top) CARD_MARGIN else 0.dp,
                bottom = if (top) 0.dp else CARD_MARGIN,
            )
            .graphicsLayer {
                alpha = reveal
                // The card slides in from the screen edge it is anchored to: downward from the
                // top, or upward from the bottom.
                translationY = (if (top) -rise else rise) * density
            }
            .blockPointer()
            .let { modifier -> PauseWidgetColumn(screen, width, room.coerceAtLeast(0.dp), modifier) }
    }
}

// Swallows pointer events so clicks on the panels don't reach the backdrop behind them.
fun Modifier.blockPointer(): Modifier = pointerInput(Unit) {
    // The Unit key means the handler never restarts. The endless loop ends only when the
    // pointerInput coroutine is cancelled, for example when the modifier leaves composition.
    awaitPointerEventScope {
        while (true) {
            // Every change in the Main pass is consumed, press and move alike, not just clicks.
            awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
        }
    }
}

@Composable
private fun DockRule() {
    Divider(vertical = true, modifier = Modifier.height(40.dp))
}

@Composable
private fun DockResume(screen: OneClientPauseScreen, where: String, narrow: Boolean) {
    val shape = OneConfigTheme.shape(12.dp)
    Column(
        Modifier
            .padding(horizontal = 4.dp)
            .width(if (narrow) 128.dp else 168.dp)
            .height(56.dp)
            .onGloballyPositioned { screen.resumeBounds = it.boundsInRoot() }
            .clip(shape)
            .background(OneConfigTheme.accent)
            .oneConfigClickable(
                label = "Resume",
                onClick = screen::resume,
                shape = shape,
                lift = ButtonDefaults.lift,
            ),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Resume",
            color = OneConfigTheme.current.accentTextColor,
            style = OneConfigTheme.current.typography.title.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Text(where, color = OneConfigTheme.current.accentTextColor.copy(alpha = 0.8f), style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}

@Composable
private fun DockItem(
    icon: String,
    label: String,
    width: Dp = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    danger: Boolean = false,
    badge: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    DockTile(
        label = if (badge == null) label else "$label, $badge",
        width = width,
        active = active,
        enabled = enabled,
        onClick = onClick,
    ) { hovered ->
        DockGlyphLabel(label, hovered || active) {
            // Danger items turn to the danger color only while hovered.
            val color = if (danger && hovered) socialDangerText else socialTextPrimary
            PauseGlyph(icon, color, 20.dp)
        }
        if (badge != null) {
            // A fixed 8 dp dot, inset 14 dp from the right and 8 dp from the top; the badge text
            // itself is never drawn.
            StatusDot(BadgeTone.Accent, Modifier.align(Alignment.TopEnd).offset((-14).dp, 8.dp), 8.dp)
        }
    }
}

@Composable
private fun DockTile(
    label: String,
    width: Dp? = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)?,
    content: @Composable BoxScope.(hovered: Boolean) -> Unit,
) {
    val hoverState = rememberHoverState()
    val interaction = hoverState.interactionSource
    val hovered = hoverState.hovered
    // Clickable only when enabled and given a handler; a disabled tile still tracks hover but gets
    // no hover frame and no click.
    val live = enabled && onClick != null
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    Box(
        (if (width == null) Modifier.widthIn(min = DOCK_ITEM_WIDTH) else Modifier.width(width))
            .height(DOCK_ITEM_HEIGHT)
            .rowFrame(
                selected = false,
                hovered = hovered && live,
                shape = OneConfigTheme.shape(12.dp),
            )
            .graphicsLayer { this.alpha = if (enabled) 1f else disabledAlpha }
            .hoverable(interaction)
            .then(if (live && onClick != null) Modifier.oneConfigClickable(label = label, onClick = onClick, highlight = false, interactionSource = interaction) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        content(hovered)
        // An active tile shows an 18 by 2 dp accent bar along its bottom edge.
        if (active) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .width(18.dp)
                    .height(2.dp)
                    .background(OneConfigTheme.accent),
            )
        }
    }
}

@Composable
private fun DockGlyphLabel(label: String, highlighted: Boolean, glyph: @Composable () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        // The glyph sits above the caption with 4 dp between them, and the pair is centered
        // vertically in the tile.
        glyph()
        Text(
            label,
            color = if (highlighted) socialTextPrimary else OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
