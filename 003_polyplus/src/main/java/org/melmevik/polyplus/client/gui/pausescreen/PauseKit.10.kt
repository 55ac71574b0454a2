package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame

/** Height of a [CardRow]. */
private val CARD_ROW: Dp = 38.dp

/**
 * A clickable, hoverable card row — the shared base of the pause menu's interactive cards.
 * Draws the row frame at a 10 dp radius, spaces [content] children across it, and — when
 * [tooltip] is set and the row is hovered — shows the tooltip above it. [onClick] null renders
 * an inert card with no hover treatment; [active] keeps the hover fill while not hovered.
 */
@Composable
fun CardRow(
    modifier: Modifier = Modifier,
    tooltip: String? = null,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.(hover: Boolean) -> Unit,
) {
    // One interaction source feeds both hoverable and quietClick, so hover and click read the same
    // state.
    val (interaction, hovered) = rememberSocialHover()
    // Highlight needs a click handler, so an inert card never lights up, even when active; content
    // receives this same flag.
    val lit = (hovered || active) && onClick != null
    // The Box lets the tooltip sit beside the Row rather than inside its padded, spaced content.
    Box {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(CARD_ROW)
                .rowFrame(selected = false, hover = lit, shape = ppShape(10.dp))
                .hoverable(interaction)
                .then(if (onClick != null) Modifier.quietClick(interaction, onClick) else Modifier)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content(lit) }
        // Tooltip above the row while it is hovered.
        if (tooltip != null && hovered) {
            // Keyed on hovered rather than lit, so inert cards still show their tooltip, and an
            // active but unhovered card shows none.
            TooltipPopup(tooltip, TooltipPlacement.AboveCenter)
        }
    }
}

/** Tabular-figure text, so digits keep a fixed width. */
@Composable
fun TabularLabel(
    text: String,
    size: TextUnit,
    color: Color = socialTextPrimary,
    weight: FontWeight? = FontWeight.Medium,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
) {
    // The theme's font family is passed explicitly, since the "tnum" feature only takes effect if
    // that font supports it.
    val ff = OneConfigTheme.current.fontFamily
    // One unwrapped line clipped at its bounds, with no ellipsis, so the digits shown do not
    // shift.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color, fontSize = size, fontWeight = weight, fontFamily = ff,
            fontFeatureSettings = "tnum", textAlign = align,
        ),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}
