package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.widgets.WidgetColumn
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface

/** Widget panel width. */
val PAUSE_WIDGET_WIDTH = 320.dp

/** Narrowed variant of [PAUSE_WIDGET_WIDTH]. */
val PAUSE_WIDGET_NARROW_WIDTH = 288.dp

val WIDGET_INSET = 12.dp

/**
 * Narrow panels get 288dp; all others get 320dp.
 */
fun pauseWidgetWidth(narrow: Boolean) = if (narrow) PAUSE_WIDGET_NARROW_WIDTH else PAUSE_WIDGET_WIDTH

/** Gap between a pause widget's icon and its popup. */
private val WIDGET_POPUP_GAP = 10.dp

/** Alpha of the per-icon hover overlay: a faint pale wash over the icon while it's lit. */
private const val WIDGET_HOVER_ALPHA = .06f

/** Pause-screen widget panel, built by [WidgetColumn] with a [PauseWidgetScope] as its
 *  [WidgetScope] and pause glass as the panel background.
 *  [width]/[maxHeight] are dp. */
@Composable
fun PauseWidgetColumn(
    screen: OneClientPauseScreen,
    width: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on screen and width, so a new scope is built whenever the panel switches screen or
    // width; otherwise the same scope is reused across recompositions.
    val widgetScope = remember(screen, width) { PauseWidgetScope(screen, width) }
    WidgetColumn(
        surface = WidgetSurface.PAUSE,
        width = width,
        maxHeight = maxHeight,
        glass = { panel, radius -> panel.pauseGlass(radius) },
        scope = widgetScope,
        modifier = modifier,
    )
}

/**
 * A widget icon's clickable face: a hoverable full-width box of [height] with a
 * [WIDGET_HOVER_ALPHA] hover overlay when — and only when — it's interactive ([onClick] set)
 * AND (hovered, or [active]). Non-interactive buttons never glint. [content] fills the box
 * and is handed the glint flag, so icon/badge colors can react too.
 *
 * [active] is for continuous states the cursor isn't over.
 */
@Composable
fun WidgetFace(
    height: Dp,
    modifier: Modifier = Modifier,
    label: String? = null,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.(hovered: Boolean) -> Unit,
) {
    val hover = rememberHoverState()
    // One interaction source feeds both the hover tracking and the click modifier, so hover and
    // press state come from the same source.
    val interaction = hover.interactionSource
    // Lighting needs a click handler, so an [active] face without [onClick] stays unlit, just like
    // a hovered one.
    val lit = (hover.hovered || active) && onClick != null
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(if (lit) socialTextPrimary.copy(alpha = WIDGET_HOVER_ALPHA) else Color.Transparent)
            .hoverable(interaction)
            .then(
                if (onClick != null) Modifier.oneConfigClickable(label, onClick, interactionSource = interaction)
                else Modifier,
            ),
        contentAlignment = Alignment.CenterStart,
    ) { content(lit) }
}

/**
 * Remembers the popup position provider for a pause widget's popup, spaced [WIDGET_POPUP_GAP]
 * from its icon with a [POPUP_EDGE] margin, both converted to pixels with the current density.
 */
@Composable
fun rememberWidgetAnchor(): PopupPositionProvider {
    val density = LocalDensity.current
    // At density 1.5, the 10dp gap becomes 15px.
    val gap = with(density) { WIDGET_POPUP_GAP.roundToPx() }
    val edge = with(density) { POPUP_EDGE.roundToPx() }
    // Keyed on the rounded pixel values, so a density change rebuilds the provider only when it
    // changes those integers.
    return remember(gap, edge) { WidgetAnchor(gap, edge) }
}
