package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.NavTabRow
import org.melmevik.polyplus.client.gui.lobbyshell.Wordmark
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.navTabBadge
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.gui.lobbyshell.PartyActions
import org.melmevik.polyplus.client.gui.lobbyshell.PartyInviteCards
import org.melmevik.polyplus.client.gui.lobbyshell.centerVerticallyExact
import org.melmevik.polyplus.client.social.SocialOverlay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import kotlin.comparisons.minOf
import kotlin.ranges.coerceIn
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.menuPreviewSpec
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.polyplus.client.gui.lobbyshell.PlayButton
import kotlin.ranges.coerceAtLeast
import androidx.compose.ui.geometry.Size
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.gui.lobbyshell.PartyRoster
import org.melmevik.polyplus.client.network.http.responses.Party

// Fixed row heights for the classic and tight layouts.
private val CLASSIC_ROW = 44.dp

private val TIGHT_ROW = 38.dp

private const val FLAT_DIM = 0.45f

private val TOOLS_GAP = 8.dp

/**
 * Flat step-back spec. The avatar panel's center sits at [FLAT_AVATAR_X] across
 * the viewport and its width keeps [FLAT_AVATAR_SHARE] of the region right of
 * that center, but never below [FLAT_AVATAR_MIN]. The right column is sized from
 * [FLAT_PREVIEW_COLUMN] plus the roster tags' room ([FLAT_TAG_ROOM]).
 */
private const val FLAT_AVATAR_X = 0.35f

/**
 * E.g. a 1000dp viewport puts the center at 350dp, leaving 650dp, so the panel is 552.5dp wide.
 * The 120dp floor takes over below about 217dp.
 */
private const val FLAT_AVATAR_SHARE = 0.85f

private val FLAT_AVATAR_MIN = 120.dp

private val FLAT_PREVIEW_COLUMN = 300.dp

/**
 * The right column comes to 300 + 56 = 356dp.
 */
private val FLAT_TAG_ROOM = 56.dp

private val FLAT_TAG_GAP = 4.dp

private val BAR_HEAD = 30.dp

// Largest upward shift the step-back column gets.
private val AWAY_SHIFT = 48.dp

/**
 * Step-back view of the pause screen: dark chrome behind, the revealed layout on
 * top, and the dismiss layers for the More and Customize panels while they are open.
 */
@Composable
fun BoxScope.StepBackScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    val reveal = rememberReveal()
    val place = rememberPlace()
    val state = rememberPauseState()
    LobbyDarkChrome {
        stepBackLayers(screen, reveal)
    }
    BoxWithConstraints(
        Modifier.matchParentSize().graphicsLayer {
            // Only this layout fades with reveal. The chrome backdrop is outside this layer.
            alpha = reveal
        }
    ) {
        StepBackLayout(away, narrow, screen, place, state)
    }
    // Box draws later children above earlier ones, so the dismiss layers sit over the revealed
    // content.
    if (screen.moreOpen) {
        MoreDismiss(screen)
    }
    if (screen.customizeOpen) {
        // Declared before its backdrop, so the Customize backdrop draws above this dismiss layer.
        CustomizeDismiss(screen)
        LobbyDarkChrome {
            StepBackCustomize(screen)
        }
    }
}

/**
 * Rows run top to bottom. A captured slot with no entry is skipped, so the list closes up instead
 * of leaving a gap.
 */
@Composable
private fun StepBackRows(screen: OneClientPauseScreen, rowHeight: Dp) {
    val captured = screen.capture
    captured.entry(PauseSlot.OPTIONS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }

    // Shown only when allowed, and placed between the captured Options and World rows.
    if (screen.canWorldOptions) MenuRow(
        asset("globe-01"),
        "World options",
        height = rowHeight,
        onClick = screen::openWorldOptions
    )
    captured.entry(PauseSlot.WORLD)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    if (screen.canHost) MenuRow(
        asset("log-in-04"),
        PauseWorldAccess.hostLabel,
        height = rowHeight,
        onClick = screen::openHost
    )
    captured.entry(PauseSlot.ADVANCEMENTS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    captured.entry(PauseSlot.STATS)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
    MenuRow("settings", "Mods", height = rowHeight, onClick = screen::openMods)
    LinkedModRow(screen, rowHeight)

    // The "More" popup only shows here when it was not opened from the linked mod row
    val moreShown = screen.moreOpen && !screen.moreLinked
    Box(Modifier.focusRequester(rememberMoreTrigger(moreShown)), contentAlignment = Alignment.TopStart) {
        // Clearing moreLinked gives this row the popup. If the popup was open from the linked row,
        // moreShown is false here, so a click reopens it under this row instead of closing it.
        MenuRow(
            asset("dots-vertical"),
            "More",
            height = rowHeight,
            onClick = { screen.moreLinked = false; screen.moreOpen = !moreShown })
        if (moreShown) MorePopup(screen, rememberToolAnchor(true))
    }

    // Sets Quit apart from the other rows, with 6 dp above and below the divider.
    Spacer(Modifier.height(6.dp)); Divider(); Spacer(Modifier.height(6.dp))
    // This is the only row in this list given destructive = true.
    captured.entry(PauseSlot.QUIT)?.let {
        MenuRow(
            it.glyph,
            it.label,
            height = rowHeight,
            danger = true,
            enabled = it.enabled,
            tooltip = it.tooltip,
            onClick = it.press
        )
    }
}

@Composable
private fun StepBackNav(screen: OneClientPauseScreen) {
    // Either flow emitting recomposes the nav, so the badge updates while the screen is open.
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()
    // show unread dot for social tab whenever any group has new messages or any pending invite
    // exists
    val socialBadge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(LobbyLayout.navbarHeight)
            .padding(horizontal = LobbyLayout.margin),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // This box and the right-hand row both take weight 1f, so they split the leftover width
        // equally and the tab row stays centered between them.
        Box(Modifier.weight(1f)) { Wordmark() }
        // the game tab is selected; the social tab only shows while online
        NavTabRow(
            buildList<TabItem<PauseNavTab>> {
                add(TabItem(value = PauseNavTab.Game, label = "Game"))
                add(TabItem(value = PauseNavTab.Wardrobe, label = "Wardrobe"))
                if (screen.online) {
                    // The badge is turned on only when socialDotLabel returns a label, and that
                    // same label is passed as the dot.
                    add(TabItem(value = PauseNavTab.Social, label = "Social", badge = navTabBadge(socialBadge != null), dot = socialBadge))
                }
            },
            selected = PauseNavTab.Game,
            onSelect = { tab -> stepBackNavSelect(screen, tab) },
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            CustomizeButton(screen)
            IconButton(icon = "settings", contentDescription = "Settings", onClick = screen::openSettings)
            // spacedBy also puts 8dp on each side of this spacer, so the gap before the name is 8
            // + 2 + 8 = 18dp.
            Spacer(Modifier.width(2.dp))
            // Limited to one line with an ellipsis, so a long name gets cut off inside the
            // weighted row instead of wrapping and growing the navbar.
            Text(
                text = ClientPlatform.localPlayerName(),
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The size and the shape both use 38.dp; change them together.
            PlayerHead(uuid = ClientPlatform.localPlayerUuid(), size = 38.dp, modifier = Modifier, shape = headShape(38.dp))
        }
    }
}

/**
 * With BAR_HEAD_4 at 0.dp the start inset is half the bar height, e.g. a 40dp bar gives 20dp.
 */
private val BAR_HEAD_4: Dp = 0.dp

@Composable
private fun PartyBar(screen: OneClientPauseScreen, modifier: Modifier) {
    val party by PartyRepository.party.collectAsState()
    // The start inset centres a BAR_HEAD_4-sized head within the bar's height.
    Row(
        modifier = modifier.height(LobbyLayout.barHeight).pauseGlass().padding(
            start = (LobbyLayout.barHeight - BAR_HEAD_4) / 2,
            end = 12.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the members whatever width the actions and invite cards leave; the
        // constraints scope is passed on so members can size to it.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            partyBarContent(party)
        }
        Box(modifier = Modifier.centerVerticallyExact(), contentAlignment = Alignment.TopStart) {
            // Keyed on screen so recompositions reuse one callback until the screen changes.
            val openVoice = remember(screen) { { SocialOverlay.openVoice(screen) } }
            PartyActions(party, if (screen.online) openVoice else null)
        }
        // Invite cards, like the voice action, appear only while online.
        if (screen.online) {
            PartyInviteCards(PauseHost)
        }
    }
}

/** The avatar tag, placed at the pause stage's tag position and laid out against the root size. */
@Composable
private fun BoxScope.AvatarTag(where: String) {
    val frame by rememberFrame()
    val root = LocalRootSize.current
    // Keyed on frame so PauseStage's tag position is re-read whenever frame changes; without the
    // key the first position would stay fixed.
    val spot = remember(frame) { Offset(PauseStage.tagX, PauseStage.tagY) }
    val anchor = Modifier.align(Alignment.TopStart)
    // Measures the card loosely and places it at the tag spot (fractions of the root area).
    val travel = remember(spot, root) { avatarTagMeasure(spot, root) }
    AvatarTagCard(where, anchor.layout(travel))
}

/**
 * The stage column of the flattened layout, centred at 35% of the full width and kept left of
 * the menu, with the avatar card sitting above the model so it reads as the player's tag.
 */
@Composable
private fun BoxScope.FlatAvatar(
    where: String,
    maxWidth: Dp,
    maxHeight: Dp,
    menuReserve: Dp,
) {
    val spec = menuPreviewSpec()
    val top = LobbyLayout.navbarHeight + LobbyLayout.gap
    val bottom = LobbyLayout.pageBottom
    // The room left of the menu, below the navbar, above the page bottom, minus the tag card's room.
    val right = maxWidth - menuReserve - LobbyLayout.gap
    val usableWidth = right - LobbyLayout.margin
    val usableHeight = maxHeight - top - bottom - FLAT_TAG_ROOM
    // The model keeps the preview column's aspect and fills at most 85% of the room's height.
    val modelHeight = minOf(usableHeight * 0.85f, usableWidth / (FLAT_PREVIEW_COLUMN / spec.height))
    // Returns without drawing anything when the room is too small for a model of the minimum
    // height, so a cramped window shows no avatar at all.
    if (modelHeight < FLAT_AVATAR_MIN) return
    // Since modelHeight is at most usableWidth divided by this ratio, modelWidth never exceeds
    // usableWidth, so the clamp bounds below never cross and coerceIn cannot throw.
    val modelWidth = modelHeight * (FLAT_PREVIEW_COLUMN / spec.height)
    // Centred at 35% of the width, clamped so the model stays inside the room left of the menu.
    val anchor =
        (maxWidth * 0.35f).coerceIn(
            LobbyLayout.margin + modelWidth / 2,
            right - modelWidth / 2,
        )
    // Uses the same top and bottom insets that were subtracted from usableHeight, so the column is
    // centred vertically within the measured room.
    Box(
        modifier =
            Modifier
                .matchParentSize()
                .padding(top = top, bottom = bottom),
    ) {
        // The box has no horizontal padding, so the offset is measured from the parent's left edge
        // and puts the column's centre at anchor.
        Column(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = anchor - modelWidth / 2)
                    .width(modelWidth),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarTagCard(where, Modifier)
            Spacer(Modifier.height(FLAT_TAG_GAP))
            // Animation follows the reduced-motion setting.
            PlayerPreview(
                modifier =
                    Modifier
                        .width(modelWidth)
                        .height(modelHeight),
                source = PlayerPreviewSource.LocalLive,
                animate = !Motion.reduced,
                modelScale = spec.modelScale,
                opacity = 1f,
                rotation = 202.9f,
                fade = true,
                fadeFrom = 1f - spec.fadeStart,
            )
        }
    }
}

/** Static mini-identity tag (frosted, non-interactive). */
@Composable
private fun AvatarTagCard(
    where: String,
    modifier: Modifier,
) {
    // The padding comes after pauseGlass, so the glass covers the full tag and only the text is
    // inset.
    Column(
        modifier = modifier
        .pauseGlass(8.dp)
        .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centred vertically because the name and the "You" label use different text sizes.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Single line with ellipsis, so a long player name is cut off instead of wrapping and
            // growing the tag.
            Text(text = ClientPlatform.localPlayerName(), style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = "You", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(text = where, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Alpha of the flat tint drawn behind a non-staged screen. */
private const val TINT_ALPHA = 0.45f

/**
 * The gradient stays fully clear up to 0.5, then rises through stops at 0.66 and 0.80 to 0.96 at
 * the right edge.
 */
private const val GRADIENT_LEFT_ALPHA = 0f

private const val GRADIENT_MID_ALPHA = 0.72f

private const val GRADIENT_RIGHT_ALPHA = 0.92f

private const val GRADIENT_EDGE_ALPHA = 0.96f

/** Height of the top vignette band. */
private const val BAND_DEPTH = 150f

private const val VIGNETTE_STOP = 0.42f

private const val VIGNETTE_ALPHA = 0.74f

/** Height of the bottom fade. */
private val FOOTER_DEPTH = 200.dp

private const val FOOTER_ALPHA = 0.6f

/** Horizontal shift applied as the step-back-away progress rises. */
private val AWAY_SHIFT_8 = (-56).dp

// Each layer's graphics layer is driven by the reveal progress.

/**
 * The dark backdrop stack: a flat tint, a left-to-right gradient, and an optional top vignette band plus
 * bottom fade.
 */
@Composable
private fun BoxScope.stepBackLayers(screen: OneClientPauseScreen, reveal: Float) {
	// Every use below replaces this alpha, so only the colour channels of the theme's page
	// background carry through.
	val bg = OneConfigTheme.current.pageBackground.copy(alpha = 1f)

	// Flat tint, drawn only when the screen isn't staged
	if (!screen.staged) {
		Box(Modifier.matchParentSize().graphicsLayer { revealAlphaLayer(reveal, this) }.background(bg.copy(alpha = TINT_ALPHA)))
	}

	// Clear on the left half, darkening toward the right edge
	Box(
		Modifier.matchParentSize().graphicsLayer { revealAlphaLayer(reveal, this) }.background(
			Brush.horizontalGradient(
				0.5f to bg.copy(alpha = GRADIENT_LEFT_ALPHA),
				0.66f to bg.copy(alpha = GRADIENT_MID_ALPHA),
				0.80f to bg.copy(alpha = GRADIENT_RIGHT_ALPHA),
				1.0f to bg.copy(alpha = GRADIENT_EDGE_ALPHA),
			),
		),
	)

	if (PolyPlusPauseConfig.pauseVignette) {
		// Top vignette band and bottom fade, toggled by the config
		Box(Modifier.graphicsLayer { revealAlphaLayer(reveal, this) }.fillMaxWidth().height(BAND_DEPTH.dp).background(Brush.verticalGradient(0f to bg.copy(alpha = 0.92f), VIGNETTE_STOP to bg.copy(alpha = VIGNETTE_ALPHA), 1f to bg.copy(alpha = 0f))))

		Box(Modifier.align(Alignment.BottomCenter).graphicsLayer { revealAlphaLayer(reveal, this) }.fillMaxWidth().height(FOOTER_DEPTH).background(Brush.verticalGradient(colors = listOf(bg.copy(alpha = 0f), bg.copy(alpha = FOOTER_ALPHA)))))
	}
}

/** Drives a layer's alpha from the reveal progress. */
private fun revealAlphaLayer(reveal: Float, layer: GraphicsLayerScope) {
	// The alpha follows reveal directly, so the layer is hidden at 0 and fully drawn at 1.
	layer.alpha = reveal
}

/** Fades a layer out as the step-back-away progress rises. */
private fun awayAlphaLayer(away: Float, layer: GraphicsLayerScope) {
	// Progress 0 leaves the layer opaque and 1 hides it completely.
	layer.alpha = 1f - away
}

/** Content slot that hosts the step-back navigation. */
@Composable
private fun stepBackNavContent(screen: OneClientPauseScreen) {
	StepBackNav(screen)
}

/** Fades a layer out and shifts it sideways as the step-back-away progress rises. */
private fun awayShiftLayer(away: Float, layer: GraphicsLayerScope) {
	layer.alpha = 1f - away
	// GraphicsLayerScope is a Density, so dp converts to pixels here. At away = 0.5 the layer
	// moves 28dp left at half opacity, and at away = 1 it moves the full 56dp and is invisible.
	layer.translationX = away * with(layer) { AWAY_SHIFT_8.toPx() }
}

/** Records the resume control's bounds in root coordinates. */
private fun updateResumeBounds(screen: OneClientPauseScreen, coordinates: LayoutCoordinates) {
	// The bounds are relative to the Compose root, not the window.
	screen.resumeBounds = coordinates.boundsInRoot()
}

/**
 * Row height for the narrow layout, 340 dp column.
 */
private val TIGHT_ROW_9 = 36.dp

/**
 * One step-back pane: the eyebrow, the page title, the detail line, the live state line, then
 * Resume as a full-width button, followed by the action rows.
 */
@Composable
private fun StepBackPanel(
    place: PausePlace,
    state: PauseState,
    narrow: Boolean,
    screen: OneClientPauseScreen,
) {
    // Top aligned and left justified.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Zero padding keeps the eyebrow flush with the title's left edge.
        SectionHeader(
            text = place.eyebrow,
            padding = PaddingValues(0.dp),
        )
        Spacer(Modifier.height(6.dp))
        // The page name, large.
        Text(
            text = place.title,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false,
        )
        Spacer(Modifier.height(2.dp))
        // The detail line is only shown when it has text.
        if (place.detail.isNotBlank()) {
            Text(
                text = place.detail,
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Spacer(Modifier.height(6.dp))
        PauseStateLine(state)
        // Narrow layouts tighten the gap before Resume, 12 dp instead of 18 dp.
        Spacer(Modifier.height(if (narrow) 12.dp else 18.dp))

        // Resume is the primary button under the state line.
        val resumeModifier = Modifier.fillMaxWidth()
        // The label comes from the resume entry, falling back to "Back to Game".
        val resumeLabel = screen.capture.entry(PauseSlot.RESUME)?.label ?: "Back to Game"
        // Reports the button's real bounds once it is placed.
        val onResumePositioned = remember(screen) {
            { coordinates: LayoutCoordinates -> updateResumeBounds(screen, coordinates) }
        }
        // onGloballyPositioned runs again whenever the button's position changes, so the reported
        // bounds follow scrolling and resizing.
        PlayButton(
            modifier = resumeModifier
                .onGloballyPositioned(onResumePositioned),
            label = resumeLabel,
            null,
            onClick = { screen.resume() },
        )
        Spacer(Modifier.height(if (narrow) 8.dp else 12.dp))

        // Narrow layouts use 36 dp rows instead of 44 dp so more actions fit in the 340 dp column.
        StepBackRows(screen, rowHeight = if (narrow) TIGHT_ROW_9 else CLASSIC_ROW)
    }
}

/**
 * The step-back column as one scroll container, placed at the content's trailing edge and faded
 * out by [away].
 */
@Composable
private fun BoxWithConstraintsScope.StepBackScroll(
    narrow: Boolean,
    away: Float,
    place: PausePlace,
    state: PauseState,
    screen: OneClientPauseScreen,
) {
    // Remembered so the scroll position survives recomposition of this pane.
    val scroll = rememberScrollState()
    // Keying the layer lambda on away rebuilds it only when the fade value changes, not on every
    // recomposition.
    ScrollContainer(
        state = scroll,
        modifier = Modifier.align(Alignment.CenterEnd)
            .padding(top = 68.dp, end = if (narrow) 28.dp else 72.dp)
            .width(if (narrow) 340.dp else 400.dp)
            .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(away) { { alphaLayer(away) } }),
        snap = false,
    ) {
        StepBackPanel(place, state, narrow, screen)
    }
}

private fun GraphicsLayerScope.alphaLayer(away: Float) {
    // away runs from 0, fully opaque, to 1, fully hidden, so 0.25 gives alpha 0.75.
    alpha = 1f - away
}

@Composable
private fun BoxWithConstraintsScope.StepBackLayout(
    away: Float,
    narrow: Boolean,
    screen: OneClientPauseScreen,
    place: PausePlace,
    state: PauseState,
) {
    val roomW = maxWidth
    val roomH = maxHeight

    Box(
        Modifier.matchParentSize().graphicsLayer { awayAlphaLayer(away, this) },
    ) {
        if (screen.staged) {
            AvatarTag(place.title)
        } else if (screen.playerPreview) {
            // Narrow layouts get the smaller 368dp avatar.
            FlatAvatar(place.title, roomW, roomH, if (narrow) 368.dp else 472.dp)
        }
    }

    LobbyDarkChrome { stepBackNavContent(screen) }
    LobbyDarkChrome { StepBackScroll(narrow, away, place, state, screen) }

    val toolsW = pauseWidgetWidth(narrow)
    // Height left for the widget column once the navbar, gap, party bar, gap between tools and
    // bottom margin are taken from the room; it goes negative when the screen is shorter than
    // those together.
    val widgetRoom = maxHeight - LobbyLayout.navbarHeight - LobbyLayout.gap -
        LobbyLayout.barHeight - TOOLS_GAP - LobbyLayout.margin
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = LobbyLayout.margin, bottom = LobbyLayout.margin)
            .width(toolsW)
            .graphicsLayer { awayShiftLayer(away, this) },
        verticalArrangement = Arrangement.spacedBy(TOOLS_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clamped at zero so a short screen never passes a negative height.
        PauseWidgetColumn(screen, toolsW, widgetRoom.coerceAtLeast(0.dp))
        PartyBar(screen, Modifier.fillMaxWidth())
    }
}

@Composable
private fun BoxScope.StepBackCustomize(screen: OneClientPauseScreen) {
    PauseCustomizePanel(
        screen,
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = LobbyLayout.navbarHeight, end = LobbyLayout.margin),
    )
}

/**
 * Selecting Game takes no action; only Wardrobe and Social open another screen.
 */
private fun stepBackNavSelect(screen: OneClientPauseScreen, tab: PauseNavTab) {
    when (tab) {
        PauseNavTab.Game -> {}
        PauseNavTab.Wardrobe -> screen.openWardrobe()
        PauseNavTab.Social -> screen.openSocial()
    }
}

@Composable
private fun BoxWithConstraintsScope.partyBarContent(current: Party?) {
    // Without a party, the bar shows the local player alone instead of a roster.
    if (current != null) {
        // The roster is given the box's full width.
        PartyRoster(
            host = PauseHost,
            party = current,
            width = maxWidth,
        )
    } else {
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Size and shape both come from BAR_HEAD, so the clip always matches the head.
            PlayerHead(
                uuid = ClientPlatform.localPlayerUuid(),
                size = BAR_HEAD,
                shape = headShape(BAR_HEAD),
                modifier = Modifier.centerVerticallyExact(),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The name stays on one line and ends in an ellipsis, so a long name cannot grow
                // the bar's height.
                Text(
                    ClientPlatform.localPlayerName(),
                    style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Text(
                    "You",
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Positions a tag so its bottom-center anchors at the avatar's on-screen position.
 * [spot] is the fractional `(x, y)` of the avatar in the root and [root] the root size.
 * Reports a zero size, so the tag floats free of the surrounding layout.
 */
private fun avatarTagMeasure(
    spot: Offset,
    root: Size,
): MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    val x = (spot.x * root.width).roundToInt()
    // Keep the tag's top edge below the navbar.
    val y = (spot.y * root.height).roundToInt()
        .coerceAtLeast(LobbyLayout.navbarHeight.roundToPx() + placeable.height)
    layout(0, 0) {
        // The anchor becomes the tag's bottom-center. For example, spot (0.5, 0.05) in a 1000x600
        // root, a 80x20 tag and a 40px navbar give y = 30, raised to 60, so the tag lands at (460,
        // 40).
        placeable.place(x - placeable.width / 2, y - placeable.height)
    }
}
