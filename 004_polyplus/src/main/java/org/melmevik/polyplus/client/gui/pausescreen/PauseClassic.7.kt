package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

private val CLASSIC_WIDTH = 340.dp
private val CLASSIC_BUTTON = 36.dp
private val CLASSIC_GAP = 8.dp
private val CLASSIC_EXTRAS_GAP = 16.dp
private val CLASSIC_EXTRA = 48.dp
private val CLASSIC_TITLE = 28.dp
private val CLASSIC_MARGIN = 10.dp

/**
 * How far below the widget column the customize button hangs, as a fraction of the
 * narrow-window widget width; the column reserves this much below itself.
 */
private val CLASSIC_CUSTOMIZE_DROP = pauseWidgetWidth(narrow = true) * 0.55f

/** Places the column with a short reveal fade, rising gently into place. */
private fun fadeAndRise(reveal: Float, rise: Float, layer: GraphicsLayerScope) {
    layer.alpha = reveal
    // rise is in dp and is scaled by density to pixels. A positive rise lifts the layer upward, so
    // it settles into place as rise reaches zero.
    layer.translationY = -rise * layer.density
}

/** Reports the laid-out bounds in root coordinates to the screen as its resume bounds. */
private fun Modifier.classicGridBounds(screen: OneClientPauseScreen): Modifier =
    onGloballyPositioned { screen.resumeBounds = it.boundsInRoot() }

@Suppress("LongParameterList")
@Composable
private fun BoxWithConstraintsScope.classicBoxContent(
    reveal: Float,
    rise: Float,
    screen: OneClientPauseScreen,
    narrow: Boolean,
    widgetsUp: Boolean,
    place: PausePlace,
    state: PauseState,
    layout: ClassicLayout,
) {
    // Total height of the title, five button rows with their gaps and the extras row; the
    // block is centred vertically but kept at least a margin away from the top.
    val block = CLASSIC_TITLE + CLASSIC_BUTTON * 5 +
        CLASSIC_GAP * 4 + CLASSIC_EXTRAS_GAP + CLASSIC_EXTRA

    // The block totals 28 + 5×36 + 4×8 + 16 + 48 = 304dp. A 400dp-tall box gives top = 48dp. A
    // 300dp box would give −2dp, which is clamped to 10dp, so the block overflows downward
    // instead.
    val top = ((maxHeight - block) / 2).coerceAtLeast(CLASSIC_MARGIN)

    // Title + grid + extras move as one block: the reveal fade/rise is applied to the
    // whole column.
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = top)
            .width(CLASSIC_WIDTH)
            .graphicsLayer { fadeAndRise(reveal, rise, this) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ClassicHeader(place.title, state, Modifier.height(CLASSIC_TITLE))
        // The block height assumes this grid's rows and gaps; if the grid's height changes, block
        // must change too or the centring drifts.
        ClassicGrid(screen, layout)
        Spacer(Modifier.height(CLASSIC_EXTRAS_GAP))
        ClassicExtras(screen, layout)
    }

    // Overlaid sibling: pinned to the placement's corner at fixed insets, so the grid
    // column above never shifts when its height changes.
    val widgetWidth = pauseWidgetWidth(narrow)
    // Height between both margins, less the customize button's drop when the widgets sit
    // at the bottom.
    val widgetHeight = (maxHeight - CLASSIC_MARGIN * 2 - (if (widgetsUp) 0.dp else CLASSIC_CUSTOMIZE_DROP)).coerceAtLeast(0.dp)
    // Widgets pin to the top-right when up and to the bottom-left otherwise.
    val widgetCorner = if (widgetsUp) Alignment.TopEnd else Alignment.BottomStart
    // Only the two edges touching the chosen corner get a margin; the others stay at zero.
    val widgetTopInset = if (widgetsUp) CLASSIC_MARGIN else 0.dp
    val widgetBottomInset = if (widgetsUp) 0.dp else CLASSIC_MARGIN
    val widgetStartInset = if (widgetsUp) 0.dp else CLASSIC_MARGIN
    val widgetEndInset = if (widgetsUp) CLASSIC_MARGIN else 0.dp
    PauseWidgetColumn(
        screen,
        widgetWidth,
        widgetHeight,
        Modifier
            .align(widgetCorner)
            .padding(
                start = widgetStartInset,
                top = widgetTopInset,
                end = widgetEndInset,
                bottom = widgetBottomInset,
            )
            .graphicsLayer { fadeAndRise(reveal, if (widgetsUp) 0f else rise, this) }
            .blockPointer(),
    )
}

// === Button grid =========================================================================

/** One row of the grid: the advancements and stats entries. */
@Composable
private fun RowScope.classicGridRow(capture: PauseCapture) {
    // Advancements comes first in the row, then stats.
    EntryButton(capture.entry(PauseSlot.ADVANCEMENTS))
    EntryButton(capture.entry(PauseSlot.STATS))
}
