/*
 * Shared building blocks for the lobby pages: headings, a back button, an empty state, frame
 * modifiers for list rows and cards, column placement modifiers and a compact danger badge. The
 * column helpers are plain modifier builders that read their padding and widths from LobbyLayout,
 * and rightColumn can only be called inside a BoxScope because it aligns itself to the top end.
 * Row frames show nothing at rest, while card frames always draw the card surface and a border.
 * rememberDoubleClick returns a plain click callback whose last-click time survives recomposition.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.a11y.Announce
import org.melmevik.design.ui.components.BadgeColors
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.localAnnounceTitles
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.cardSurface

/** Longest gap between two clicks that still counts as a double click. */
private const val DOUBLE_CLICK_MILLIS = 250L

/**
 * Fills all the space its parent offers with the theme's scrim colour; in a Box, children declared
 * after it are drawn over it.
 */
@Composable
fun PageScrim() = Box(Modifier.fillMaxSize().background(PolyTheme.current.scrimColor))

/** Big page heading. */
@Composable
fun PageTitle(text: String, modifier: Modifier = Modifier) =
    Text(
        text = text,
        modifier = modifier,
        style = pageTitleStyle(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )

/** Shared style for all page titles. */
@Composable
fun pageTitleStyle(): TextStyle = PolyTheme.current.typography.title.copy(fontSize = 24.sp)

/** Section heading. */
@Composable
fun PanelTitle(text: String, modifier: Modifier = Modifier) {
    // Hands the heading to Announce only while localAnnounceTitles is true; PageTitle never does
    // this, so only section headings are announced.
    if (localAnnounceTitles.current) Announce(text)
    // One line with an ellipsis and no soft wrap, so a long heading is cut off instead of adding
    // lines; unlike PageTitle it keeps the theme's title size.
    Text(
        text = text,
        modifier = modifier,
        style = PolyTheme.current.typography.title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/** Back arrow button. */
@Composable
fun BackButton(onBack: () -> Unit) = IconButton(
    "left-arrow",
    "Back",
    onClick = onBack,
    size = ControlSize.Regular,
    tooltipPlacement = TooltipPlacement.BelowStart,
)

/** Empty state with an optional text and action. */
@Composable
fun EmptyState(title: String, modifier: Modifier = Modifier, text: String = "", action: @Composable (() -> Unit)? = null) =
    org.melmevik.design.ui.components.EmptyState(
        title = title,
        modifier = modifier,
        description = text.takeIf { it.isNotEmpty() },
        action = action,
    )

/** Selection fills the row, hover only outlines it. */
@Composable
fun Modifier.rowFrame(selected: Boolean, hovered: Boolean, shape: Shape = socialFieldShape): Modifier =
    this.clip(shape)
        .background(if (selected) PolyTheme.accent else Color.Transparent)
        .border(1.dp, if (hovered && !selected) PolyTheme.current.borderColor else Color.Transparent, shape)

/** Left column at the chat width. */
fun leftColumn(): Modifier = Modifier
    .padding(start = LobbyLayout.margin, top = LobbyLayout.top, bottom = LobbyLayout.pageBottom)
    .width(LobbyLayout.chatWidth)
    .fillMaxHeight()

/** Center column between the bar bounds. */
fun centerColumn(): Modifier = Modifier
    .padding(start = LobbyLayout.barStart, top = LobbyLayout.top, end = LobbyLayout.barEnd, bottom = LobbyLayout.pageBottom)
    .fillMaxSize()

/** Right column, aligned to the top end at the unit width. */
fun BoxScope.rightColumn(): Modifier = Modifier
    .align(Alignment.TopEnd)
    .padding(top = LobbyLayout.top, end = LobbyLayout.margin, bottom = LobbyLayout.rightColumnBottom)
    .width(LobbyLayout.unitWidth)
    .fillMaxHeight()

/** Selected card uses accent, hovered card uses the hover border. */
@Composable
fun Modifier.cardFrame(selected: Boolean, hovered: Boolean): Modifier {
    // The same shape is used for the clip and the border, so the outline follows the rounded
    // corners.
    val shape = PolyTheme.shape(16.dp)
    // Branches are checked in order, so selection wins: a card that is both selected and hovered
    // gets the accent border.
    val border = when {
        selected -> PolyTheme.accent
        // With neither flag set the card still gets socialBorderColor, unlike rowFrame, which
        // leaves an unselected, unhovered row bare.
        hovered -> socialHoverBorder
        else -> socialBorderColor
    }
    // Clipping comes before the background so the card surface is rounded too.
    return this
        .clip(shape)
        .background(cardSurface)
        .border(1.dp, border, shape)
}

/** Returns a click handler that calls [onDouble] on a second click within [DOUBLE_CLICK_MILLIS]. */
@Composable
fun rememberDoubleClick(onDouble: () -> Unit): () -> Unit {
    // A one-element array is a mutable holder kept across recompositions; writing to it never
    // triggers recomposition. It starts at 0, so the first click is far past the limit and does
    // not fire.
    val lastClick = remember { longArrayOf(0L) }
    // Keyed on onDouble, so a new callback yields a new handler, while the click time carries over
    // because lastClick stays the same array.
    return remember(lastClick, onDouble) {
        {
            val now = System.currentTimeMillis()
            // The comparison is strict: clicks at 1000 and 1200 ms differ by 200 and fire
            // onDouble, but clicks at 1000 and 1250 ms differ by exactly 250 and do not.
            if (now - lastClick[0] < DOUBLE_CLICK_MILLIS) onDouble()
            // The time is stored after every click, including one that fired. A third quick click
            // is therefore measured from the second, so clicks at 0, 100 and 200 ms fire twice.
            lastClick[0] = now
        }
    }
}

/** Small danger badge. */
@Composable
fun DangerTag(text: String, modifier: Modifier = Modifier) =
    Badge(
        text = text,
        modifier = modifier.height(18.dp),
        tone = BadgeTone.Danger,
        style = BadgeStyle.Hairline,
        colors = BadgeColors(
            Color.Black.copy(alpha = 0.6f),
            socialDangerColor,
            PolyTheme.current.textColorSecondary.copy(alpha = 0.7f),
        ),
        shape = PolyTheme.shape(5.dp),
        textStyle = TextStyle(fontSize = 10.sp),
        padding = PaddingValues(horizontal = 8.dp),
    )
