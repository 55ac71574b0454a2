/*
 * Shared Compose building blocks for the lobby pages: title text, a scrim layer, a back button, an
 * empty state wrapper, selection and hover frames for rows and cards, column placement modifiers
 * and a danger badge. Visual values come from OneConfigTheme and from the social colours and
 * shapes in the gui package. The three column modifiers derive their insets and widths from
 * LobbyLayout, so the columns line up when used together in one page box. rememberDoubleClick is
 * the only stateful helper and keeps the time of the previous click across recompositions.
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
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeColors
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState as OneConfigEmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.LocalAnnounceTitles
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.cardSurface

/**
 * Strict upper bound in milliseconds: clicks 200 ms apart count as a double click, while clicks
 * exactly 250 ms apart do not.
 */
private const val DOUBLE_CLICK_MILLIS = 250L

/** Full-size layer filled with the theme's scrim color. */
@Composable
internal fun PageScrim() {
    Box(Modifier.fillMaxSize().background(OneConfigTheme.current.scrimColor))
}

@Composable
internal fun PageTitle(text: String, modifier: Modifier = Modifier) {
    // Kept to one unwrapped line that ends in an ellipsis, so a long title never pushes the layout
    // taller.
    Text(text, modifier, style = pageTitleStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
}

/** Shared page title scale. */
@Composable
internal fun pageTitleStyle(): TextStyle = OneConfigTheme.current.typography.title.copy(fontSize = 24.sp)

@Composable
internal fun PanelTitle(text: String, modifier: Modifier = Modifier) {
    // When LocalAnnounceTitles is true, the text is passed to Announce before it is drawn.
    // PageTitle does not do this.
    if (LocalAnnounceTitles.current) Announce(text)
    Text(
        text,
        modifier,
        style = OneConfigTheme.current.typography.title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/** Icon-only back button. */
@Composable
internal fun BackButton(onBack: () -> Unit) {
    // The first two arguments are the icon name and the label. The button is unfilled and Regular
    // size, with its tooltip below the start edge.
    IconButton(
        "left-arrow",
        "Back",
        onClick = onBack,
        size = ControlSize.Regular,
        filled = false,
        tooltipPlacement = TooltipPlacement.BelowStart,
    )
}

/** Leaves the subtitle out when text is empty. */
@Composable
internal fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    text: String = "",
    action: (@Composable () -> Unit)? = null,
) = OneConfigEmptyState(title, modifier, subtitle = text.takeIf { it.isNotEmpty() }, action = action)

/**
 * Clip comes first so the accent fill follows the shape. The border only appears when the row is
 * hovered and not selected, so a selected row shows the fill without an outline.
 */
@Composable
internal fun Modifier.rowFrame(selected: Boolean, hovered: Boolean, shape: Shape = socialFieldShape): Modifier =
    clip(shape)
        .background(if (selected) OneConfigTheme.accent else Color.Transparent)
        .border(
            width = 1.dp,
            color = if (hovered && !selected) OneConfigTheme.current.borderColor else Color.Transparent,
            shape = shape,
        )

/** Column rectangles of the lobby page layout. */
internal fun leftColumn() = Modifier
    .padding(
        start = LobbyLayout.margin,
        top = LobbyLayout.top,
        bottom = LobbyLayout.pageBottom,
    )
    .width(LobbyLayout.chatWidth)
    .fillMaxHeight()

/**
 * Unlike the fixed-width side columns, this one fills whatever space is left between the barStart
 * and barEnd insets.
 */
internal fun centerColumn() = Modifier
    .padding(
        start = LobbyLayout.barStart,
        top = LobbyLayout.top,
        end = LobbyLayout.barEnd,
        bottom = LobbyLayout.pageBottom,
    )
    .fillMaxSize()

/** Right column pinned to the top end of the page box. */
internal fun BoxScope.rightColumn() = Modifier
    .align(Alignment.TopEnd)
    .padding(
        top = LobbyLayout.top,
        end = LobbyLayout.margin,
        bottom = LobbyLayout.rightColumnBottom,
    )
    .width(LobbyLayout.unitWidth)
    .fillMaxHeight()

@Composable
internal fun Modifier.cardFrame(selected: Boolean, hovered: Boolean): Modifier {
    val shape = OneConfigTheme.shape(16.dp)
    // The checks run in order, so selected wins over hovered. A card that is both selected and
    // hovered gets the accent border.
    val border = when {
        selected -> OneConfigTheme.accent
        hovered -> socialHoverBorder
        else -> socialBorderColor
    }
    // The clip is applied before cardSurface so the background corners round to the 16 dp shape.
    return clip(shape)
        .background(cardSurface)
        .border(1.dp, border, shape)
}

/** Detects a double click from two single clicks. */
@Composable
internal fun rememberDoubleClick(onDouble: () -> Unit): () -> Unit {
    // A one-element array holds the last click time, so it can change without causing
    // recomposition. It starts at 0, so the first click's difference is far above the threshold
    // and never fires.
    val lastClick = remember { longArrayOf(0L) }
    // Keyed on onDouble, so a new callback rebuilds the lambda while the stored timestamp carries
    // over.
    return remember(lastClick, onDouble) {
        {
            val now = System.currentTimeMillis()
            // Clicks at t, t+200 and t+350 fire twice: at 200 < 250, and again at 150 < 250,
            // because each click becomes the new reference time.
            if (now - lastClick[0] < DOUBLE_CLICK_MILLIS) {
                onDouble()
            }
            // This runs after every click, including one that just fired onDouble.
            lastClick[0] = now
        }
    }
}

/** Red hairline danger badge. */
@Composable
internal fun DangerTag(text: String, modifier: Modifier = Modifier) {
    // Replaces the Danger tone colours with a 60% black fill, socialDangerColor text and a 70%
    // secondary-text border, at a fixed 18 dp height.
    Badge(
        text = text,
        tone = BadgeTone.Danger,
        style = BadgeStyle.Hairline,
        colorsOverride = BadgeColors(
            backgroundColor = Color.Black.copy(alpha = 0.6f),
            foregroundColor = socialDangerColor,
            borderColor = OneConfigTheme.current.textColorSecondary.copy(alpha = 0.7f),
        ),
        shape = OneConfigTheme.shape(5.dp),
        textStyle = TextStyle(fontSize = 10.sp),
        modifier = modifier.height(18.dp),
        contentPadding = PaddingValues(horizontal = 8.dp),
    )
}
