package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.text.TextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialTextPrimary
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.LocalAnnounceTitles
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.cardSurface

/** Back-arrow glyph in the primary social text colour. */
private val pageKitBackIcon: @Composable () -> Unit = {
    ThemedIcon("left-arrow", socialTextPrimary, size = 16.dp)
}

private const val PAGE_SCRIM_ALPHA = 0.35f

// Alpha of the muted text tint on a selected row.
private const val SELECTED_MUTED_ALPHA = 0.8f

private const val TAG_HAIRLINE_ALPHA = 0.7f

private const val TAG_FILL_ALPHA = 0.6f

private const val DOUBLE_CLICK_MILLIS = 250L

// A translucent scrim drawn over the whole page.
@Composable
internal fun PageScrim() {
    val scrim = OneConfigTheme.current.pageBackground.copy(alpha = PAGE_SCRIM_ALPHA)
    Box(Modifier.fillMaxSize().background(scrim))
}

@Composable
internal fun PageTitle(text: String, modifier: Modifier = Modifier) {
    Label(text, 24.sp, modifier, fontWeight = FontWeight.SemiBold)
}

/** Shared page title scale. */
@Composable
internal fun pageTitleStyle(): TextStyle = OneConfigTheme.current.typography.title.copy(fontSize = 24.sp)

// A panel (column) title — announced when LocalAnnounceTitles is set, plus the visible label.
@Composable
internal fun PanelTitle(text: String, modifier: Modifier = Modifier) {
    if (LocalAnnounceTitles.current) Announce(text)
    Label(text, 18.sp, modifier, fontWeight = FontWeight.Medium)
}

@Composable
internal fun BackButton(onBack: () -> Unit) {
    IconButton("Back", null, Modifier, null, TooltipPlacement.BelowStart, onBack) {
        ChevronLeftIcon()
    }
}

/** The back button's left chevron, in the primary text colour. */
@Composable
private fun ChevronLeftIcon() = ThemedIcon("chevron-left", socialTextPrimary, 16.dp)

// A centered muted "nothing here" message with an optional call-to-action — used
// when a panel's list is empty, instead of leaving the panel blank.
@Composable
internal fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    text: String = "",
    action: (@Composable () -> Unit)? = null,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally,) {
            // The title goes through `PanelTitle`, so empty states are announced too when
            // `LocalAnnounceTitles` is set.
            PanelTitle(title)

            if (text.isNotEmpty()) {
                SocialText(text, 14.sp, color = mutedText, textAlign = TextAlign.Center)
            }

            if (action != null) {
                // This top padding adds to the column's 8dp spacing, leaving a 16dp gap above the
                // action.
                Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) { action() }
            }
        }
    }
}

// A small rounded UPPERCASE badge. `tone` is Dark (black-60 fill, 1px border, white text), Accent (accent fill,
// accent text colour), or Danger (black-60 fill, 1px border, danger-coloured text).
@Composable
internal fun Tag(text: String, tone: TagTone? = TagTone.Dark, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    val shape = ppShape(5.dp)

    // Only Accent gets the accent fill. Dark, Danger and a null tone all share the black fill and
    // hairline border, and differ only in text colour.
    val surface = if (tone == TagTone.Accent) Modifier.background(OneConfigTheme.accent, shape) else Modifier.background(Color.Black.copy(alpha = TAG_FILL_ALPHA), shape).border(1.dp, theme.textColorSecondary.copy(alpha = TAG_HAIRLINE_ALPHA), shape,)
    val ink = when (tone) {
        TagTone.Danger -> socialDangerColor
        TagTone.Accent -> theme.accentTextColor
        else -> Color.White
    }

    Box(modifier.height(18.dp).clip(shape).then(surface).padding(horizontal = 8.dp), contentAlignment = Alignment.Center,) {
        // `Locale.ROOT` keeps the uppercasing the same whatever the user's locale is.
        Label(text.uppercase(Locale.ROOT), 10.sp, color = ink, fontWeight = FontWeight.Medium)
    }
}

/** Red hairline danger badge. */
@Composable
internal fun DangerTag(text: String, modifier: Modifier = Modifier) = Tag(text, TagTone.Danger, modifier)

// A selectable list-row backdrop: selected = solid accent; hovered-not-selected = 1px hairline border and
// no fill.
@Composable
internal fun Modifier.rowFrame(selected: Boolean, hovered: Boolean, shape: Shape = socialFieldShape): Modifier {
    val clipped = clip(shape)
    // Selection wins: a selected row that is also hovered shows only the accent fill, with no
    // ring.
    val fill = if (selected) OneConfigTheme.accent else Color.Transparent
    val ringColor = if (hovered && !selected) OneConfigTheme.current.borderColor else Color.Transparent
    // The border is always applied, transparent when not needed, so the modifier chain is the same
    // in every state.
    return clipped.background(fill).border(1.dp, ringColor, shape)
}

// The "ink" tint for content drawn over a `rowFrame` — the accent text colour over a selected row,
// the primary social text colour otherwise.
@Composable
internal fun rowInk(selected: Boolean): Color
    = if (selected) OneConfigTheme.current.accentTextColor else socialTextPrimary

// A muted (secondary / timestamp) tint for list rows — a faded accent text colour on a selected row,
// `mutedText` otherwise.
@Composable
internal fun rowMuted(selected: Boolean): Color
    = if (selected) OneConfigTheme.current.accentTextColor.copy(alpha = SELECTED_MUTED_ALPHA) else mutedText

// Column modifiers for the three pane slots. Each column fills the height its slot gives it.
internal fun leftColumn(): Modifier {
    return Modifier.padding(start = LobbyLayout.margin, top = LobbyLayout.top, bottom = LobbyLayout.pageBottom,)
        .width(LobbyLayout.chatWidth)
        .fillMaxHeight()
}

internal fun centerColumn(): Modifier {
    return Modifier.padding(start = LobbyLayout.barStart, top = LobbyLayout.top, end = LobbyLayout.barEnd, bottom = LobbyLayout.pageBottom,).fillMaxSize()
}

/**
 * The `BoxScope` receiver is needed for `align`, so this is only usable directly inside a `Box`.
 */
internal fun BoxScope.rightColumn(): Modifier {
    return Modifier.align(Alignment.TopEnd).padding(top = LobbyLayout.top, end = LobbyLayout.margin,
        bottom = LobbyLayout.rightColumnBottom,).width(LobbyLayout.unitWidth).fillMaxHeight()
}

// The card frame: card fill, 1px border in the accent when selected, the hover border when hovered,
// and the regular border otherwise.
@Composable
internal fun Modifier.cardFrame(selected: Boolean, hovered: Boolean): Modifier {
    val shape = ppShape(16.dp)
    // Order sets priority: selected beats hovered, and hovered beats the default border.
    val ring = when {
        selected -> OneConfigTheme.accent
        hovered -> socialHoverBorder
        else -> socialBorderColor
    }
    // Clipping first keeps the card fill inside the rounded corners.
    return clip(shape).background(cardSurface).border(1.dp, ring, shape)
}

// Runs `onDouble` when two clicks land within DOUBLE_CLICK_MILLIS.
@Composable
internal fun rememberDoubleClick(onDouble: () -> Unit): () -> Unit {
    // A plain array holds the last click time, so writing it never triggers recomposition. Being
    // remembered on its own, it also survives when a new `onDouble` rebuilds the handler.
    val last = remember { longArrayOf(0) }
    return remember(last, onDouble) {
        {
            val now = System.currentTimeMillis()
            // The first click never fires because `last` starts at 0, so `now - 0` is far above
            // the window. The comparison is strict: clicks at 1000 and 1200 ms fire (200 < 250),
            // but 1000 and 1250 ms do not.
            if (now - last[0] < DOUBLE_CLICK_MILLIS) onDouble()
            // This is updated even after `onDouble` runs, so three quick clicks fire `onDouble`
            // twice.
            last[0] = now
        }
    }
}
