/*
 * Helpers that read the current social look from LocalSocialLook and turn it into modifiers, a
 * row-fill decision, a pane margin and a thread time stamp. Every composable helper reads the
 * local at composition, so its result follows whichever look an enclosing provider set, or
 * SocialLook.lobby when none did. socialSelectableRow builds on socialRowFilled, so a filled row
 * never also draws an accent outline.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.a11y.A11yRole
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbyshell.lobbyHover
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.rowInk
import org.melmevik.polyplus.client.gui.lobbyshell.rowMuted
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Static local: providing a different look recomposes the whole subtree under the provider, not
 * only the readers.
 */
val LocalSocialLook = staticCompositionLocalOf { SocialLook.Lobby }

/** Glass panel when the current look's surface is glass, else the modifier unchanged. */
@Composable
fun Modifier.socialSurface(): Modifier = if (LocalSocialLook.current.surface == SocialSurface.Glass) this.panel() else this

/** Whether a selectable row reads as filled (else it keeps a 1 px outline). */
@Composable
fun socialRowFilled(selected: Boolean): Boolean =
    selected && LocalSocialLook.current.selection == SocialSelection.Fill

/**
 * A selectable row: clipped to the row field shape unless [shape] is given, outlined in the
 * accent when selected but not filled, outlined on hover when not selected, and filled when
 * the look says so. [interactionSource], when given, is shared for hover and the control.
 */
fun Modifier.socialSelectableRow(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    shape: Shape? = null,
    interactionSource: MutableInteractionSource? = null,
): Modifier = composed {
    val rowShape = shape ?: socialFieldShape
    // A caller-supplied source lets outside code share this row's hover and press state; otherwise
    // one source is remembered, so hover state survives recomposition.
    val interaction = interactionSource ?: remember { MutableInteractionSource() }
    val hovering by interaction.collectIsHoveredAsState()
    // Read inside composed because socialRowFilled needs the composition local.
    val fill = socialRowFilled(selected)
    // Outline choice, for example: selected with a Fill look gives fill true and a transparent
    // line over the accent fill; selected with any other selection style gives an accent line;
    // unselected and hovered gives the theme border; anything else stays transparent.
    val line = when {
        selected && !fill -> PolyTheme.accent
        hovering && !selected -> PolyTheme.current.borderColor
        else -> Color.Transparent
    }
    // Clipping comes first so the background is cut to rowShape; hoverable feeds the same
    // interaction that drives hovering above and is also handed to control.
    this
        .clip(rowShape)
        .background(if (fill) PolyTheme.accent else Color.Transparent)
        .border(1.dp, line, rowShape)
        .hoverable(interaction)
        .control(
            interactionSource = interaction,
            label = label,
            onClick = onClick,
            role = A11yRole.Option,
            selected = selected,
            shape = rowShape,
        )
}

/**
 * The shared row frame with the look's selection: a fill where [socialRowFilled] holds, otherwise an accent border on a
 * selected row. Hover only shows where the row's fill matches its selection.
 */
@Composable
fun Modifier.socialRow(selected: Boolean, hovered: Boolean): Modifier {
    // Filled is false for every unselected row, and for selected rows under the hairline
    // selection.
    val filled = socialRowFilled(selected)
    // Hover reaches rowFrame only when selected equals filled. An unselected row (false, false) or
    // a filled selected row (true, true) shows it; a hairline selected row (true, false) never
    // does.
    val shaped = rowFrame(filled, hovered && selected == filled)
    // Only the hairline selection's selected rows get the 1 dp accent border.
    return if (selected && !filled) shaped.border(1.dp, OneConfigTheme.accent, socialFieldShape) else shaped
}

/** The color for a row's own text. */
@Composable
fun socialRowInk(selected: Boolean): Color = rowInk(socialRowFilled(selected))

/** The color for a row's secondary text. */
@Composable
fun socialRowMuted(selected: Boolean): Color = rowMuted(socialRowFilled(selected))

/** Scene hover for the lobby's floating squares; an empty modifier when the look has no scene hover. */
@Composable
fun socialHover(name: String?): Modifier =
    if (LocalSocialLook.current.sceneHover) lobbyHover(name) else Modifier

/** Outer margin of a pane: wider when the look has no surface. */
val SocialLook.paneEdge: Dp
    get() = if (surface == SocialSurface.None) 24.dp else 12.dp

/** Stamp for a thread, in the look's time style. */
@Composable
fun threadTime(thread: SocialThread): String? =
    if (LocalSocialLook.current.time == SocialTimeStyle.Clock) thread.clock else thread.time
