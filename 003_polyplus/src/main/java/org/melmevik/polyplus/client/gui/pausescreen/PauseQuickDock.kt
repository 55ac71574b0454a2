/*
 * Builds the pause menu's dock layout: a full-screen backdrop that dismisses, a bottom dock of
 * actions, a tools card at the top right and a customize button at the top left. QuickDockScreen
 * reads party, group and invite flows and the OneClientPauseScreen flags (online, canHost,
 * moreOpen, customizeOpen), and writes moreOpen, moreLinked and resumeBounds back to the screen.
 * All three panels share one reveal value: they fade in together while the dock rises from below
 * and the cards drop from above. Each panel uses blockPointer so that clicks on it are kept from
 * the dismiss backdrop drawn beneath.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.clickableTextWithSound
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.InviteButton
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PartyInviteCards
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun BoxScope.QuickDockScreen(screen: OneClientPauseScreen, narrow: Boolean) {
    val reveal = rememberReveal()
    // Offset in dp that shrinks to zero as reveal reaches 1: reveal 0 gives 24, reveal 0.5 gives
    // 12, reveal 1 gives 0. Reduced motion skips the slide, leaving only the fade.
    val rise = if (Motion.reduced) 0f else (1f - reveal) * RISE_PIXELS
    val place = rememberPlace()
    val state = rememberPauseState()

    // Keep the dock clear of the hotbar, which scales with the GUI scale.
    val lift = with(LocalDensity.current) { (HUD_GUI_PIXELS * guiScale()).toDp() }

    val party by PartyRepository.party.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()

    // Escape from the More menu comes first: if it is open, the first dismissal only closes it,
    // and a second one resumes the game.
    val dismiss = {
        if (screen.moreOpen) screen.moreOpen = false else screen.resume()
    }

    // Full-screen backdrop: a click outside the panels closes the menu or resumes.
    Box(Modifier.fillMaxSize().clickableTextWithSound(dismiss))

    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = lift + 12.dp)
            .graphicsLayer {
                alpha = reveal
                // rise is in dp, so multiplying by density turns it into pixels; a positive value
                // pushes the dock downward, and it settles into place as reveal reaches 1.
                translationY = rise * density
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Hint strip above the dock, centered within the end-aligned column, showing the Esc key,
        // the resume hint and the pause state line.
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
            Keycap("Esc")
            Label("or click anywhere to resume", 12.sp, color = mutedText)
            Box(Modifier.width(1.dp).height(14.dp).background(socialBorderColor))
            PauseStateLine(state)
        }

        Row(
            Modifier
                .blockPointer()
                .height(DOCK_HEIGHT)
                .pauseGlass()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (narrow) 2.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Local copy so the compiler can smart-cast the delegated party state to non-null
            // inside the branches below.
            val currentParty = party
            // The social section appears when in a party or online. Only the head and voice
            // buttons need a party, and only the invite controls need online, so InviteButton may
            // receive a null party.
            if (currentParty != null || screen.online) {
                Row(
                    Modifier.padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (currentParty != null) {
                        val me = ClientPlatform.localPlayerUuid()
                        PlayerHead(me, 30.dp, Modifier, headShape(30.dp))
                        VoiceButtons(currentParty)
                    }
                    if (screen.online) {
                        InviteButton(currentParty)
                        PartyInviteCards(PauseHost)
                    }
                }
                DockRule()
            }

            // The resume tile shows place.title as its subtitle, under the word Resume.
            DockResume(screen, where = place.title, narrow = narrow)
            DockRule()

            if (screen.online) {
                DockItem(
                    icon = asset("message-chat-circle"),
                    label = "Social",
                    badge = groups.any { it.unread } || invites.isNotEmpty(),
                    onClick = screen::openSocial,
                )
            }
            DockItem(asset("diamond-01"), "Wardrobe", onClick = screen::openWardrobe)
            // entry returns null when the screen captured no such slot; in that case the tile is
            // left out instead of being shown disabled.
            screen.capture.entry(PauseSlot.OPTIONS)?.let { entry ->
                DockItem(entry.glyph, "Options", enabled = entry.enabled, onClick = entry.press)
            }
            screen.capture.entry(PauseSlot.WORLD)?.let { entry ->
                DockItem(entry.glyph, "World", enabled = entry.enabled, onClick = entry.press)
            }
            if (screen.canHost) {
                DockItem(asset("log-in-04"), "Host", onClick = screen::openHost)
            }
            // The focus requester is keyed to moreOpen, so the trigger tile is the focus target
            // that follows the menu's open state.
            Box(Modifier.focusRequester(rememberMoreTrigger(screen.moreOpen))) {
                DockItem(
                    asset("dots-vertical"), "More",
                    active = screen.moreOpen,
                    onClick = {
                        screen.moreLinked = false
                        screen.moreOpen = !screen.moreOpen
                    },
                )
                if (screen.moreOpen) {
                    MorePopup(screen, rememberRiseAnchor(open = true), resumeOnActivate = true)
                }
            }

            DockRule()
            // The quit tile sits after its own divider, at the end of the dock, and uses danger
            // styling.
            screen.capture.entry(PauseSlot.QUIT)?.let { quit ->
                DockItem(
                    icon = quit.glyph,
                    label = when {
                        // A captured label that was relabelled wins; otherwise singleplayer reads
                        // Quit, and any other session reads Leave.
                        quit.relabelled -> quit.label
                        PauseWorldAccess.singleplayer -> "Quit"
                        else -> "Leave"
                    },
                    danger = true,
                    enabled = quit.enabled,
                    onClick = quit.press,
                )
            }
        }
    }

    ToolsCard(screen, reveal, rise)

    Box(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = CARD_MARGIN, top = CARD_MARGIN)
            .graphicsLayer {
                alpha = reveal
                // Negative translation makes the top-left card slide down into place, the mirror
                // of the dock rising.
                translationY = -rise * density
            }
            .blockPointer()
            .pauseGlass(12.dp)
            .padding(3.dp),
    ) {
        CustomizeButton(screen)
    }

    // CustomizeDismiss is emitted before the panel, so it sits underneath it; the panel is dropped
    // by CUSTOMIZE_DROP to clear the customize button above.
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
private fun BoxScope.ToolsCard(screen: OneClientPauseScreen, reveal: Float, rise: Float) {
    PauseWidgetCard(
        screen,
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = CARD_MARGIN, end = CARD_MARGIN)
            .graphicsLayer {
                alpha = reveal
                translationY = -rise * density
            }
            .blockPointer(),
        CARD_WIDTH,
    )
}

/**
 * Integer GUI scale factor read from the game client; QuickDockScreen multiplies it by
 * HUD_GUI_PIXELS to size the lift.
 */
private fun guiScale(): Int = class_310.method_1551().method_22683().method_4495()

private val DOCK_HEIGHT = 72.dp
private val CARD_MARGIN = 20.dp
private val CARD_WIDTH = 236.dp
private val DOCK_ITEM_WIDTH = 64.dp
private val DOCK_ITEM_HEIGHT = 56.dp
private val CUSTOMIZE_DROP = 48.dp

private const val HUD_GUI_PIXELS = 48
private const val RISE_PIXELS = 24f

// Consumes pointer input so clicks on a panel don't reach the dismiss backdrop.
fun Modifier.blockPointer(): Modifier = pointerInput(Unit) {
    // The loop never returns, so the handler stays active for as long as the modifier is attached
    // and takes every event that reaches it.
    awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}

@Composable
private fun DockRule() {
    Box(Modifier.width(1.dp).height(40.dp).background(socialBorderColor))
}

@Composable
private fun DockResume(screen: OneClientPauseScreen, where: String, narrow: Boolean) {
    val (interaction, hovered) = rememberSocialHover()
    val accent = OneConfigTheme.accent
    // On hover the fill moves 10% toward white, and animateColorAsState eases the change instead
    // of snapping.
    val fill by animateColorAsState(if (hovered) lerp(accent, Color.White, 0.1f) else accent)
    val onAccent = OneConfigTheme.current.accentTextColor
    Column(
        Modifier
            .padding(horizontal = 4.dp)
            .width(if (narrow) 128.dp else 168.dp)
            .height(56.dp)
            .onGloballyPositioned { screen.resumeBounds = it.boundsInRoot() }
            .clip(ppShape(12.dp))
            .background(fill)
            .hoverable(interaction)
            .clickableWithSound(screen::resume),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Label("Resume", 18.sp, color = onAccent, weight = FontWeight.Medium)
        Label(where, 11.sp, color = onAccent.copy(alpha = 0.8f))
    }
}

@Composable
private fun DockItem(
    icon: String,
    label: String,
    width: Dp = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    danger: Boolean = false,
    badge: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    DockTile(width = width, active = active, enabled = enabled, onClick = onClick) { hovered ->
        DockGlyphLabel(label, hovered || active) {
            // Danger items stay in the primary color until hovered, and only then turn to the
            // danger text color.
            val color = if (danger && hovered) socialDangerText else socialTextPrimary
            PauseGlyph(icon, color, 20.dp)
        }
        if (badge) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-14).dp, y = 8.dp)
                    .width(8.dp)
                    .height(8.dp)
                    .background(OneConfigTheme.accent, OneConfigTheme.current.circleShape),
            )
        }
    }
}

@Composable
private fun DockTile(
    width: Dp? = DOCK_ITEM_WIDTH,
    active: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    onClick: (() -> Unit)?,
    content: @Composable BoxScope.(hovered: Boolean) -> Unit,
) {
    val (interaction, hovered) = rememberSocialHover()
    // A tile is clickable only if it is enabled and has a handler; with a null onClick it still
    // renders and hovers, but has no click and no hover frame.
    val interactive = enabled && onClick != null
    val sized = Modifier
        .then(if (width != null) Modifier.width(width) else Modifier.widthIn(min = DOCK_ITEM_WIDTH))
        .height(DOCK_ITEM_HEIGHT)
    Box(
        sized
            .rowFrame(false, hovered && interactive, ppShape(12.dp))
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .hoverable(interaction)
            .then(if (interactive && onClick != null) Modifier.clickableWithSound(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        content(hovered)
        if (active) {
            // Short accent underline marking an active tile, such as More while its menu is open.
            Box(Modifier.align(Alignment.BottomCenter).width(18.dp).height(2.dp).background(OneConfigTheme.accent))
        }
        // A tooltip shows only when one is given and the tile is hovered.
        if (tooltip != null && hovered) TooltipPopup(tooltip, TooltipPlacement.AboveCenter)
    }
}

@Composable
private fun DockGlyphLabel(
    label: String,
    highlighted: Boolean,
    glyph: @Composable () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        glyph()
        // The label is brightened to primary text while the tile is highlighted and stays muted
        // otherwise.
        Label(label, 11.sp, color = if (highlighted) socialTextPrimary else mutedText)
    }
}
