@file:JvmName("SocialLookKt")

package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbyshell.lobbyHover
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.rowInk
import org.melmevik.polyplus.client.gui.lobbyshell.rowMuted

/** The look screens read; defaults to [SocialLook.Lobby]. */
val LocalSocialLook = staticCompositionLocalOf { SocialLook.Lobby }

/** The panel's outer surface: a panel for the glass surface, otherwise the modifier unchanged. */
@Composable
fun Modifier.socialSurface(): Modifier =
    if (LocalSocialLook.current.surface == SocialSurface.Glass) {
        // Only the glass surface adds a panel; the receiver's own modifiers stay in the chain.
        panel()
    } else {
        // Non-glass surfaces add nothing here.
        this
    }

/** True where a selected row shows its selection as a fill; a hairline shows it as a border instead. */
@Composable
fun socialRowFilled(selected: Boolean): Boolean =
    selected && LocalSocialLook.current.selection == SocialSelection.Fill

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

/** [lobbyHover] where the look enables scene hover, otherwise an empty modifier. */
@Composable
fun socialHover(name: String?): Modifier =
    if (LocalSocialLook.current.sceneHover) lobbyHover(name) else Modifier

/** The inset the panes sit from the screen's edge. */
val SocialLook.paneEdge: Dp
    get() = if (surface == SocialSurface.None) 24.dp else 12.dp

/** The thread's time in the look's time style. */
@Composable
fun threadTime(thread: SocialThread): String? =
    if (LocalSocialLook.current.time == SocialTimeStyle.Clock) thread.clock else thread.time
